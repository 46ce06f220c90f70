package nl.branotor.mocambique;

/**
 * Contains the name of the file and its size
 *
 */
public class FileEntry {
	/**
	 * Size is held as a long to cover files of 2 GB and larger.
	 */
	private String name;
	private long size;
	
	public FileEntry(String name, long size){
		this.name = name;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public long getSize() {
		return size;
	}

}
