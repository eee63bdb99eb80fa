package app.decoder;

/**
 * Thrown when the bit stream holds data that can't be decoded.
 */
public class DecodeException extends Exception
{
	public DecodeException(String message)
	{
		super(message);
	}
}
