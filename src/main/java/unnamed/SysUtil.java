package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class SysUtil
{
	public static void logError(String msg)
	{
		try { throw new Exception(msg); } catch(Exception err) { err.printStackTrace(); }	
	}
	
	public static void sleep(long millis)
	{
		try { Thread.sleep(millis); } catch(InterruptedException err) { err.printStackTrace(); }
	}

	public static boolean resourceExists(String filename)
	{
		// Looked up through SysUtil's class, so a path that begins with a slash resolves from the
		// class path root.
		InputStream s = SysUtil.class.getResourceAsStream(filename);
		
		//found
		if(s != null) { try { s.close();  } catch(IOException e) { e.printStackTrace(); } return true; }
		
		return false;
	}
}
