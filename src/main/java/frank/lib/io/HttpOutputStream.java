package frank.lib.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * This output stream connects to a server with doInput and doOutput set simultaneously. Hence, it can be used to write data to servers.
 *
 */
public class HttpOutputStream extends OutputStream{
	// ************************************************************************************************
	// Variables
	// ************************************************************************************************

	private URLConnection UC=null;
	private OutputStream OO=null;

	// ************************************************************************************************
	// Constructors
	// ************************************************************************************************

public HttpOutputStream(URL st) throws IOException{
	UC=st.openConnection();
	UC.setDoInput(true);
	UC.setDoOutput(true);
	UC.connect();
	OO=UC.getOutputStream();

}

public void close() throws IOException{
	URLConnection nc=UC;
	UC=null;
	if(nc!=null){
		if(OO!=null) OO.flush();
		InputStream ins=nc.getInputStream();
		while(ins.read()>=0);
		ins.close();
	}

	OutputStream oo=OO;
	OO=null;
	if(oo!=null) oo.close();
}

public void write(int ibyte) throws IOException{
	OO.write(ibyte);
}


}
