package app.text.impl;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMetaFactory;

import app.text.StringTransform;
import app.text.TransformException;

/**
 * Registers an XMP namespace URI (input) under a suggested prefix (key) in the XMP schema
 * registry, and returns the prefix the namespace is registered under.
 */
public class DefaultStringTransform implements StringTransform {
    @Override
    public String transform(String input, String key) throws TransformException {
        try {
            return XMPMetaFactory.getSchemaRegistry().registerNamespace(input, key);
        } catch (XMPException e) {
            throw new TransformException(e.getMessage(), e.getErrorCode());
        }
    }
}
