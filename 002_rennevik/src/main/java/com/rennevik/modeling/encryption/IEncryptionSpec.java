package com.rennevik.modeling.encryption;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IEncryptionSpec {

	String getStartText();
	
	OutputStream encryptStream(OutputStream os) throws IllegalAccessException, IOException;
	
	InputStream decryptStream(InputStream is) throws IllegalAccessException, IOException;
	
	boolean isStreamEncryptedSpecific(InputStream is) throws IOException;
	
}
