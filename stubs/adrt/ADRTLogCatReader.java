// Stand-in for the log hook of the AIDE IDE, which is not available here: it does nothing.
package adrt;

import android.content.Context;

public class ADRTLogCatReader {
	
	public static void onContext(Context _context, String _ide) {
	}
}
