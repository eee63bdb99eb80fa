/*
 * Reads a raw Android resource fully into a byte array, returning null when reading throws
 * IOException.
 */
package com.megvii.beautify;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MegviiUtil 
{
	public static byte[] getFileContent(Context context, int id)
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		InputStream input = null;
		try 
		{
	        input = context.getResources().openRawResource(id);
	        // Copies in 1024-byte chunks until read returns -1; each write uses the actual count,
	        // so a short final chunk adds no stale bytes.
	        byte[] buffer = new byte[1024];
	 
	        while (true) 
	        {
	        	int numBytesRead = input.read(buffer);
	            if(numBytesRead != - 1)
	            {
	            	output.write(buffer, 0, numBytesRead);
	            }
	            else
	        	{
	            	break;
	        	}
	        }
	 
	        // Closing a ByteArrayOutputStream has no effect, so toByteArray below still returns
	        // the collected bytes.
	        output.close();
	    } 
		catch (IOException e) 
		{
	        return null;
	    } 
		finally 
	    {
	        try
	        {
	        	if(input != null)
	        	{
	        		input.close();
	        	}
	        }
	        catch (IOException e)
	        {
	        	// a failed close does not affect the data already read
	        }
	    }
		
		return output.toByteArray();
	}
}
