/*
 * Finds mounted storage volumes, returning their paths and keeping a label, primary flag and
 * removable flag for each in a static map. getVolumePaths first asks StorageManager for its volume
 * list through reflection. When that is unavailable, or only the primary volume is wanted, it uses
 * the primary external storage from Environment and, in the full case, filesystem lines parsed
 * from the output of the mount command. Each listing replaces the whole map that getVolumeLabel
 * reads. Both public methods lock the class object, so listing and label lookup never interleave.
 */
package com.fenlerel.msdict.device;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;

import com.fenlerel.msdict.viewer.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class StorageVolumes
{
	static class VolumeInfo
	{
		public String	path;
		public String	label;
		public boolean	primary;
		public boolean	removable;
	}
	
	private static Map<String, VolumeInfo> volumeInfos;
	/**
	 * Absolute path of the primary external storage, cached on first use; it marks the primary
	 * volume and is dropped from mount lines.
	 */
	private static String externalPath;
	
	private static String loadDescription(Context ctx, Object v)
	{
		String desc = null;
		try {
			// First source is a string resource id from getDescriptionId; any reflection or lookup
			// failure leaves desc null.
			int descriptionId = ((Integer) v.getClass().getMethod("getDescriptionId").invoke(v)).intValue();
			desc = ctx.getString(descriptionId);
		}
		catch (Throwable t) {
		}
		
		if (desc == null || desc.length() == 0) {
			try {
				// Second source is the raw description text; if this call fails, whatever the
				// first step left, null or empty, is returned.
				desc = (String) v.getClass().getMethod("getDescription").invoke(v);
			}
			catch (Throwable t) {
				return desc;
			}
		
			try {
				// A text such as "@string/name" names a framework resource; getIdentifier returns
				// 0 when it is absent, leaving the text as it is, and a null desc throws here and
				// is caught.
				if (desc.startsWith("@")) {

					int id = ctx.getResources().getIdentifier(desc.substring(1), null, "android");
					if (id != 0)
						desc = ctx.getString(id);
				}
			}
			catch (Throwable t) {
			}
		}
		return desc;
	}
	
	private static String getVolumePath(Object v)
	{
		try {
			return (String) v.getClass().getMethod("getPath").invoke(v);
		}
		catch (Throwable t) {
			return null;
		}
	}
	
	public synchronized static String getVolumeLabel(String path)
	{
		if (volumeInfos != null) {
			VolumeInfo vi = volumeInfos.get(path);
			if (vi != null)
				return vi.label;
		}
		// Fallback label built from the last path segment, with underscores as spaces and the
		// first letter upper-cased: "/storage/usb_disk" gives "Usb disk". The segment must not be
		// empty after trimming.
		int idx = path.lastIndexOf('/');
		String res = path.substring(idx + 1).replace('_', ' ').trim();
		return res.substring(0,1).toUpperCase(Locale.ENGLISH) + res.substring(1);
	}
	
	private static ArrayList<String> listMountedVolumes(Context ctx)
	{
		StorageManager sm = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
		if (sm == null)
			return null;
		
		if (externalPath == null)
			externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		
		// A null array, like a missing StorageManager, returns null, which makes getVolumePaths
		// use its fallback.
		Object vols[] = fetchVolumeArray(sm);
		if (vols == null) {
			return null;
		}
		
		ArrayList<String> res = new ArrayList<String>();
		// This local map shadows the field, so getVolumeLabel below still reads the previous map;
		// the new one is published in a single assignment at the end.
		Map<String, VolumeInfo> volumeInfos = new HashMap<String, VolumeInfo>(vols.length + 5);
		for (int i = 0; i < vols.length; i++) {
			Object v = vols[i];
			if (v == null)
				continue;
			String path = getVolumePath(v);
			String label = loadDescription(ctx, v);
			boolean mounted = isVolumeMounted(sm, path);
			if (label == null || label.length() == 0) {
				if (path != null && mounted)
					label = getVolumeLabel(path);
			}
			
			// Volumes with no path, no label or no mounted state are left out of both the list and
			// the map.
			if (path == null || label == null || !mounted)
				continue;
			boolean removable = isVolumeRemovable(v);

			VolumeInfo vi = new VolumeInfo();
			vi.label = label;
			vi.path = path;
			vi.removable = removable;
			vi.primary = path.equals(externalPath);
			res.add(path);
			volumeInfos.put(path, vi);
		}
		StorageVolumes.volumeInfos	= volumeInfos;
		return res;
	}
	
	/**
	 * With primaryOnly set, reflection and mount parsing are skipped and only the primary external
	 * storage is listed, if mounted.
	 */
	public static ArrayList<String> getVolumePaths(Context ctx, boolean primaryOnly)
	{
		synchronized (StorageVolumes.class) {
			if (!primaryOnly) {
				// A non-null result is returned even when empty; only null leads to the fallback.
				ArrayList<String> likelyOnes = listMountedVolumes(ctx);
				if (likelyOnes != null)
					return likelyOnes;
			}
			
			ArrayList<String> paths = new ArrayList<String>();
			HashMap<String, VolumeInfo> volumeInfos = new HashMap<String, VolumeInfo>(1);
	
			if (externalPath == null)
				externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
				paths.add(externalPath);
				
				VolumeInfo vi = new VolumeInfo();
				vi.path = externalPath;
				vi.primary = true;
				vi.label = ctx.getText(R.string.external_storage).toString();
				vi.removable = true;
				volumeInfos.put(externalPath, vi);
			}
			
			if (!primaryOnly) {
				Process mntProcess = null;
				InputStream inputStream = null;
				// Any failure to run or read the command is swallowed, keeping whatever paths were
				// parsed so far.
				try {
					mntProcess = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
					// read the whole output before waiting: a listing larger than the pipe would block the child
					inputStream = mntProcess.getInputStream();

					StringBuilder line = new StringBuilder();
					byte buf[] = new byte[4096];
					
					for (;;) {
						// The end of the stream ends the loop. A last line without a newline is still parsed.
						int sz = inputStream.read(buf);
						// Each byte becomes one char, so a multi-byte character turns into several
						// chars.
						for (int i = 0; i < sz; i++) {
							char c = (char) buf[i];
							if (c == '\n') {
								parseMountLine(paths, volumeInfos, line.toString());
								line.delete(0, line.length());
							}
							else 
								line.append(c);
						}
						if (sz < 0) {
							if (line.length() > 0)
								parseMountLine(paths, volumeInfos, line.toString());
							break;
						}
					}
					mntProcess.waitFor();
				}
				catch (Throwable t) { 
				}
				finally {
					try { if (inputStream != null) inputStream.close(); } catch (Throwable t) { }
				}
				// Runs after the stream is closed, so a child still alive after a failed read gets
				// stopped.
				destroyProcess(mntProcess);
			}
			StorageVolumes.volumeInfos = volumeInfos;
			return paths;
		}
	}
	
	/**
	 * Skips a null process and ignores every exception, so cleanup never throws to the caller.
	 */
	private static void destroyProcess(Process p)
	{
		try {
			if (p != null) {
				try {
					p.exitValue();
				} catch (IllegalThreadStateException e) {
					// only destroy the process if it is still running
					p.destroy();
				}
			}
		}
		catch (Throwable t) {
		}
	}
	
	/**
	 * Tried in this order; the first prefix found anywhere in the line wins, even if another
	 * starts earlier.
	 */
	static final String mountPrefixes[] = {
		"/mnt/",
		"/Removable/",
		"/storage/"
	};
	
	private static void parseMountLine(ArrayList<String> paths, HashMap<String, VolumeInfo> volumeInfos, String line)
	{
		// Only lines with a vfat, texfat or tntfs filesystem token are considered.
		if (!line.contains(" vfat ") && !line.contains(" texfat ") && !line.contains(" tntfs "))
			return;
		if (line.contains("asec") || line.contains("apk"))
			return;
		int prefixStart = -1, i;
		for (i = 0; i < mountPrefixes.length; i++) {
			prefixStart = line.indexOf(mountPrefixes[i]);
			if (prefixStart != -1)
				break;
		}
		if (prefixStart == -1)
			return;
		
		// The path runs from the prefix to the next space, so "/dev/x /storage/sdcard1 vfat rw"
		// yields "/storage/sdcard1"; a path with no space after it is skipped.
		int prefixEnd = line.indexOf(' ', prefixStart);
		if (prefixEnd == -1)
			return;
		final String path = line.substring(prefixStart, prefixEnd);
		
		// exclude the external path, no matter whether it is /Removable/SD Card or whatever.
		if (path.equals(externalPath))
			return;
	
		// There is no duplicate check: a path seen on two lines appears twice in the list, while
		// the map keeps the later entry.
		paths.add(path);
		
		VolumeInfo vi = new VolumeInfo();
		vi.path = path;
		vi.label = getVolumeLabel(path);
		vi.removable = true;
		volumeInfos.put(path, vi);
	}
	
	private static boolean isVolumeMounted(StorageManager sm, String path)
	{
		try {
			// A null state or any reflection failure counts as not mounted.
			String state = (String) sm.getClass().getMethod("getVolumeState", String.class).invoke(sm, path);
			if (state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
				return true;
		}
		catch (Throwable t) {
		}
		return false;
	}
	
	private static Object[] fetchVolumeArray(StorageManager sm)
	{
		try {
			return (Object[]) sm.getClass().getMethod("getVolumeList").invoke(sm);
		}
		catch (Throwable t) {
		}
		return null;
	}
	
	private static boolean isVolumeRemovable(Object v)
	{
		try {
			boolean res = ((Boolean) v.getClass().getMethod("isRemovable").invoke(v)).booleanValue();
			return res;
		}
		catch (Throwable t) {
		}
		// When the flag cannot be read, the volume is treated as removable.
		return true;
	}

}
