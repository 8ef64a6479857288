package app.bubblepop;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * A resource cache. Provide easy access to the packed resource files.
 * 
 */
public final class ResourceCache2 {

	static {
		MultiME.classLoaded("z.o");
	}

	private static ResourceCache2 	instance;
	public String[] 				names;
	private short[] 				fileIndexes;
	private char[] 					offsets;
	private char[] 					lengths;

	private int 					count;

	private byte[][] 				cache;

	private boolean 				fullyLoaded = false; // nothing is loaded at this point

	private int 					fileCount = 0;

	/**
	 * The first call reads the index of every resource file; later calls reuse it until
	 * staticSuperCleaningRoutine drops the instance.
	 */
	public static ResourceCache2 getInstance() {
		if (instance == null) {
			instance = new ResourceCache2();
			instance.load();
		}
		return instance;
	}

	/**
	 * Read the index of every resource file, starting with /resource.1 and
	 * going on until a file is missing.
	 */
	private void load() {
		this.count = 0;
		// Capacity is 200 index entries across all resource files combined.
		this.names = new String[200];
		this.fileIndexes = new short[200];
		this.offsets = new char[200];
		this.lengths = new char[200];
		this.cache = new byte[200][];
		short fileNo = 1;
		InputStream is = MultiME.getResourceAsStream(this.getClass(), "/resource.1", "z.o");
		// Files are numbered consecutively from 1, and the first missing number ends the scan, so
		// a gap hides every later file.
		while (is != null) {
			this.fileCount = fileNo;
			DataInputStream din = new DataInputStream(is);
			// read headers for that ressource file
			while (readEntry(fileNo, din)) {
			}
			// close the inputstream properly
			try {
				din.close();
			} catch (IOException e) {
			}
			++fileNo;
			is = MultiME.getResourceAsStream(this.getClass(), "/resource." + fileNo, "z.o");
		}

		// shrink the arrays to the number of entries read

		// first, find nonempty length...
		int realLength;
		// The last "*EOF*" slot is non-null, so it is counted here as well as the count real
		// entries.
		for (realLength = 0; realLength < this.names.length; ++realLength) {
			if (this.names[realLength] == null) {
				break;
			}
		}
		// ... and adjust our arrays.
		short[] fIndexes = new short[realLength];
		char[] offs = new char[realLength];
		char[] lengs = new char[realLength];
		for (int i = 0; i < fIndexes.length; ++i) {
			fIndexes[i] = this.fileIndexes[i];
			offs[i] = this.offsets[i];
			lengs[i] = this.lengths[i];
		}
		this.fileIndexes = fIndexes;
		this.offsets = offs;
		this.lengths = lengs;
	}

	/**
	 * Read an index entry from a resource file, store data to our structure.
	 * 
	 * @param fileNo
	 *            Number of the resource file being read
	 * @param din
	 *            DataInputStream used to load the data
	 * @return True if an entry was read, false at the end marker or on failure.
	 */
	private boolean readEntry(short fileNo, DataInputStream din) {
		try {
			// name
			this.fileIndexes[this.count] = fileNo;
			// The file number is stored before the name, so the "*EOF*" slot carries it too. count
			// is not advanced for the marker, so the next file's first entry overwrites that slot.
			this.names[this.count] = din.readUTF();
			if (this.names[this.count].equals("*EOF*")) {
				return false;
			}

			// offset
			this.offsets[this.count] = din.readChar();

			// length
			this.lengths[this.count] = din.readChar();

			this.count++;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return false; // failure in resource loading
		}
		return true;
	}

	/**
	 * Find and return the index of a resource matching name.
	 * 
	 * @param name
	 *            Name of the resource we're looking for.
	 * @return The index of the resource, or -1 if not found.
	 */
	private int indexOf(String name) {
		// Only real entries are searched, so the end marker never matches. With duplicate names,
		// the first wins.
		for (int i = 0; i < this.count; ++i) {
			// no more entries, so it is not there.
			if (this.names[i] == null) {
				break;
			}
			// found it.
			if (name.equals(this.names[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Load all resources inside memory, for faster later access.
	 */
	public final void preloadAll() {
		if (this.fullyLoaded) {
			return;
		}
		// An empty exception list caches every entry and lets the pass set fullyLoaded.
		this.cacheEntries(new String[0]);
	}

	/**
	 * Read the resources into the cache, except the ones named as parameter.
	 * 
	 * @param exceptions
	 *            Names of the resources that must not be cached.
	 */
	private void cacheEntries(String[] exceptions) {
		// invalidate all
		for (int i = 0; i < this.count; ++i) {
			if (this.names[i].equals("*EOF*")) {
				break;
			}
			this.cache[i] = null;
		}
		// offset is the first entry index of the current file. It carries over between files
		// because entries are stored in file order.
		int offset = 0;
		// read current resource file until we find the end
		for (int fileNo = 1; fileNo <= this.fileCount; ++fileNo) {
			byte[] data;
			DataInputStream din = new DataInputStream(MultiME.getResourceAsStream(this.getClass(),
					"/resource." + fileNo, "z.o"));
			try {
				// The stream skips only to the file's first entry and then reads entries back to
				// back. Each file's data must therefore lie contiguously in index order.
				din.skip(this.offsets[offset]);
				for (int i = offset; i < this.count; ++i) {
					if (this.names[i].equals("*EOF*")) {
						return;
					}
					// This entry belongs to a later file: resume from it once that file is opened.
					if (this.fileIndexes[i] > fileNo) {
						offset = i;
						break;
					}

					data = new byte[this.lengths[i]];
					int bWritten = din.read(data);
					// read may return fewer bytes than requested, so keep reading until the entry
					// is complete.
					while (bWritten < this.lengths[i]) {
						bWritten += din.read(data, bWritten, this.lengths[i]
								- bWritten);
					}
					// check if we need to cache it. If so, store it.
					if (!contains(exceptions, this.names[i])) {
						this.cache[i] = data;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				return;
			} finally {
				try {
					din.close();
				} catch (IOException e) {
				}
			}
		}
		// Only a pass with no exceptions marks the cache as complete.
		if (exceptions.length == 0) {
			this.fullyLoaded = true;
		}
	}

	private static boolean contains(String[] array, String key) {
		for (int i = 0; i < array.length; ++i) {
			if (array[i].equals(key)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Read raw data associated with an index.
	 * 
	 * @param index
	 *            Index of data into the cache
	 * @return Data stored, in the form of a byte array
	 */
	private byte[] readData(int index) {
		// first check if data is stored in cache
		if (this.cache[index] != null) {
			// The cached array itself is returned, so a caller that modifies it changes the cached
			// resource for every later reader.
			return this.cache[index];
		}

		// Uncached entries reopen their own file and skip to the stored offset on every call.
		DataInputStream din = new DataInputStream(MultiME.getResourceAsStream(this.getClass(),
				"/resource." + this.fileIndexes[index], "z.o"));
		byte[] data = new byte[this.lengths[index]];
		int totalBytes = 0;
		try {
			din.skip(this.offsets[index]);
			int bWritten = din.read(data);
			totalBytes += bWritten;
			while (totalBytes < this.lengths[index]) {
				totalBytes += din.read(data, totalBytes, this.lengths[index]
						- totalBytes);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// On a read failure the result is null, which getImage reports as not found.
			return null;
		} finally {
			try {
				din.close();
			} catch (IOException e) {
			}
		}
		return data;
	}

	/**
	 * Retrieve an image from the ResourceCache and return a classic midp image.
	 * 
	 * @param name
	 *            Name of the image in the ressource collection
	 * @return The image matching name
	 */
	public final Image getImage(String name) {
		byte[] data = this.findBytes(name);
		if (data == null) {
			MultiME.out.println("Resource " + name + " not found");
			return null;
		}
		return Image.createImage(data, 0, data.length);
	}

	/**
	 * Get the array of byte corresponding to a resource. This is useful for
	 * instance to load fonts.
	 * 
	 * @param name
	 *            Name of the resource
	 * @return The data as a byte array, or null if not found.
	 */
	public final byte[] getBytes(String name) {
		return this.findBytes(name);
	}

	/**
	 * Find bytes corresponding to the given resource, given its name.
	 * 
	 * @param name
	 *            String correspond to the resource name.
	 * @return The data as a byte array, or null if not found.
	 */
	private byte[] findBytes(String name) {
		int idx = this.indexOf(name);
		if (idx == -1) {
			return null;
		}
		byte[] data = this.readData(idx);
		return data;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("z.o");
	}

	/**
	 * Dropping the instance makes the next getInstance read every index again.
	 */
	public static void staticSuperCleaningRoutine() {
		instance = null;
	}
}
