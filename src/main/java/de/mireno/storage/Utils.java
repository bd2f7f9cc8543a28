package de.mireno.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public class Utils
{
	public static boolean isInStorageRoots(final Context context, final String path)
	{
		final ArrayList<File> roots = new ArrayList<File>();
		collectStorageRoots(context, roots);

		// Plain string comparison, so path must match the absolute path exactly.
		for (final File file : roots)
			if (file.getAbsolutePath().equals(path))
				return true;

		return false;
	}

	public static ArrayList<String> collectStorageRoots(final Context context,
			final ArrayList<File> roots)
	{
		final ArrayList<String> labels = new ArrayList<String>();
		// The internal files dir always comes first; each root added here gets one label at the
		// same position in the returned list.
		roots.add(context.getFilesDir());
		labels.add(context.getString(R.string.browser_Internal));

		// If device’s Android version is lower than 4.4, manually collect external storage locations.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			labels.addAll(collectAppExternalDirs(context, roots));

		// If device’s Android version is 4.4 or higher, collect all usable external storage paths
		else
		{
			File[] dirs = context.getExternalFilesDirs(null);
			if (dirs != null)
				for (File dir : dirs)
				{
					// An unmounted volume has a null entry and no root.
					if (dir == null)
						continue;
					roots.add(dir);
					// "/storage/emulated/0/Android/data/pkg/files" gives the label
					// "/storage/emulated/0…".
					String[] dirpieces = dir.getAbsolutePath().split("/Android/data");
					labels.add(dirpieces.length > 0 ? dirpieces[0] + "…" : "External");
				}
		}

		return labels;
	}

	/**
	 * Collect this app’s external directories manually; from API 19 (KITKAT) on this code uses
	 * {@code getExternalFilesDirs()} instead.
	 *
	 * @param context Context – Current application context; required to build the Android/data path
	 * @param dirs ArrayList of Files – Will be filled with external dirs
	 * @return ArrayList of Strings – Contains short descriptions of external dirs
	 */
	public static ArrayList<String> collectAppExternalDirs(final Context context,
			final ArrayList<File> dirs)
	{
		final ArrayList<String> labels = new ArrayList<String>();

		if (Environment.getExternalStorageDirectory() != null)
		{
			final ArrayList<String> mounts = new ArrayList<String>();
			// All mount paths will be tested
			mounts.add(Environment.getExternalStorageDirectory().getAbsolutePath());
			// Called after the primary storage path is added, so mounts of that device are
			// skipped.
			addMountedVolumes(mounts);

			for (final String mount : mounts)
			{
				final File dir = new File(String.format("%s/Android/data/%s/files", mount,
						context.getPackageName()));
				// An existing directory is reused, otherwise it is created; && binds before ||.
				if (dir.exists() && dir.isDirectory() || dir.mkdirs())
				{
					dirs.add(dir);
					labels.add(mount + "…");
				}
			}
		}

		return labels;
	}

	/**
	 * Adds the real accessible mounted external storage volumes to the list of paths.
	 *
	 * @param paths List of Strings – Will be filled with mounted external storage paths
	 */
	private static void addMountedVolumes(final ArrayList<String> paths)
	{
		final File mountFile = new File("/proc/self/mountinfo");
		final ArrayList<DeviceEntry> devices = new ArrayList<Utils.DeviceEntry>();

		FileReader fr = null;
		try
		{
			fr = new FileReader(mountFile);
		}
		catch (final FileNotFoundException e)
		{
			Log.e("de.mireno.storage.Utils", "FileNotFound", e);
		}

		if (fr != null)
		{
			BufferedReader br = null;
			try
			{
				br = new BufferedReader(fr);
				for (String line = br.readLine(); line != null; line = br.readLine())
				{
					// format: 17 16 254:1 / /mnt/media_rw/BF77-12E5 rw,nosuid,nodev,relatime shared:78 - vfat /dev/block/vold/179:25 rw,dirsync,nosuid,nodev,noexec,relatime,uid=1000,gid=1015,fmask=0602,dmask=0602,allow_utime=0020,codepage=cp437,iocharset=iso8859-1,shortname=winnt,utf8,errors=remount-ro
					final String[] parts = line.split("\\s");
					// Fields are space-separated and the optional fields before "-" may be absent,
					// so "-" sits at index 6 or later and the mount source two fields after it; in
					// the sample line "-" is at 7, "vfat" at 8 and the source at 9.
					for (int i = 8; i < parts.length; i++)
						if (parts[i - 2].equals("-"))
						{ // TODO: What if several columns are at the end?
							if (parts[i].startsWith("/dev/block/vold/") ||
									parts[i].startsWith("/dev/fuse") ||
									parts[i].startsWith("/dev/block/mmcblk") ||
									parts[i].startsWith("/dev/block/sd"))
							{
								DeviceEntry device = null;

								for (final DeviceEntry currentDevice : devices)
									if (parts[2].equals(currentDevice.device))
									{
										device = currentDevice;
										break;
									}

								// Create new device if none is found yet
								if (device == null)
								{
									device = new DeviceEntry(parts[2]);
									devices.add(device);
								}

								device.mountPaths.add(parts[4]); // this mount path to the list
							}
							break; // break after finding possible marker
						}
				}
			}
			catch (final IOException e)
			{
				Log.e("de.mireno.storage.Utils", "IOException", e);
			}
			finally
			{ // We can close and ignore streams
				try
				{
					if (fr != null)
						fr.close();
					if (br != null)
						br.close();
				}
				catch (final IOException e)
				{
					Log.e("de.mireno.storage.Utils", "IOException", e);
				}
			}

			for (final DeviceEntry device : devices)
			{
				// An empty string means no path chosen yet.
				String bestPath = "";
				int bestPriority = 0;

				for (final String path : device.mountPaths)
				{
					// If any mount point of a device is already listed, the whole device is
					// skipped, so the primary storage added earlier is never added twice.
					if (paths.contains(path))
					{
						bestPath = "";
						break;
					}

					// Only the first path of a device scores 1, and pattern scores apply only to
					// later paths that would otherwise score 0. For [/mnt/media_rw/X, /storage/X]
					// the first scores 1 and the second 8, so /storage/X is chosen.
					int priority = bestPath.equals("") ? 1 : 0; // prefer anything to nothing
					priority = priority == 0 && path.endsWith("/legacy") ? 10 : priority; // prefer compatible paths
					priority = priority == 0 && path.matches(".*/\\d*$") ? 9 : priority; // prefer enumerated paths
					priority = priority == 0 && path.startsWith("/storage/") ? 8 : priority; // prefer /storage/ paths
					priority = priority == 0 && path.startsWith("/mnt/") ? 7 : priority; // prefer /mnt/ paths

					// Update the candidate
					if (priority > bestPriority)
					{
						bestPriority = priority;
						bestPath = path;
					}
				}

				// Unwritable mount points are dropped even when they scored best.
				if (!bestPath.equals("") && new File(bestPath).canWrite())
					paths.add(bestPath);
			}
		}
	}

	/**
	 * Creates a human-readable description of a file: its type, size and access rights.
	 *
	 * @param context Context – Current application context; required for localized strings
	 * @param file File – File to describe
	 * @return String – Description
	 */
	public static String describeFile(final Context context, final File file)
	{
		// Sizes below 1024 are shown in whole bytes, larger ones scaled with two decimals, e.g.
		// 1536 bytes gives " (1.50 KB)"; the decimal separator follows the default locale.
		final String lengthDescription = file.isDirectory() ? "" : file.length() < 1024 ? String
				.format(" (%d B)", file.length())
				: file.length() < 1024 * 1024 ? String.format(" (%.2f KB)",
						(float) file.length() / 1024) : file.length() < 1024 * 1024 * 1024 ? String
						.format(" (%.2f MB)", (float) file.length() / (1024 * 1024)) : String
						.format(" (%.2f GB)", (float) file.length() / (1024 * 1024 * 1024));

		return context.getString(file.isDirectory() ? R.string.browser_typeDir
				: R.string.browser_typeFile)
				+ lengthDescription
				+ (file.canRead() ? context.getString(R.string.browser_isReadable) : "")
				+ (file.canWrite() ? context.getString(R.string.browser_isWritable) : "");
	}

	/**
	 * Tries to write a new file to the directory and returns its success. To avoid collision, a
	 * random file name is used.
	 *
	 * @param directory File – Directory to check for writability
	 * @return boolean – Success in writing to directory
	 */
	public static boolean isDirectoryWritable(File directory)
	{
		boolean success = false;

		/*
		 * Try to create a test file and delete it afterwards to prove that the directory is writable
		 * to us, and then return the result.
		 */
		if (directory != null && directory.isDirectory())
		{
			// The leading dot and random UUID keep the test file hidden and unlikely to collide
			// with an existing name.
			File test = new File(directory, "." + UUID.randomUUID().toString());

			try
			{
				test.createNewFile();
			}
			catch (final IOException e)
			{
				return false;
			}

			// The directory only counts as writable when the test file could also be deleted.
			success = test.delete();
		}

		return success;
	}

	/**
	 * Simply stores a device and a list of mount paths.
	 *
	 * @see Utils#addMountedVolumes(ArrayList)
	 */
	private static class DeviceEntry
	{
		ArrayList<String> mountPaths = new ArrayList<String>();
		String device;

		public DeviceEntry(String device)
		{
			this.device = device;
		}
	}
}
