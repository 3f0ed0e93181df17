/*
 * Keeps a Lucene index directory entirely in memory as a map from file name to
 * RAMFileSerializable, and can turn the whole directory into a byte array and rebuild it from one.
 * toBytes writes a long byte total, the file count, and then each name followed by that file's own
 * serialized form. The byte-array constructor reads the same sequence back in the same order. Map
 * changes in createOutput and deleteFile run under the instance lock, and a file that is replaced
 * or deleted is detached by clearing its directory field.
 */
package com.ibm.spss.textanalytics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.store.BaseDirectory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.SingleInstanceLockFactory;

/**
 * A memory-resident {@link Directory} implementation.  Locking
 * implementation is by default the {@link SingleInstanceLockFactory}
 * but can be changed with {@link #setLockFactory}.
 */
public class RAMDirectorySerializable extends BaseDirectory {
    /**
     * Keyed by file name; createOutput and deleteFile change it only while holding this object's
     * lock.
     */
    HashMap<String, RAMFileSerializable> fileMap = new HashMap<String, RAMFileSerializable>();
    /**
     * Restored from the first long of serialized input and written back first by toBytes;
     * replacing or deleting a file subtracts that file's getBytesSize().
     */
    long bytesSize = 0;

    /** Constructs an empty {@link Directory}. */
    public RAMDirectorySerializable() {

        // If installing the lock factory fails, the stack trace is printed and the empty directory
        // is still constructed.
        try {
          setLockFactory(new SingleInstanceLockFactory());
        } catch (IOException e) {
            e.printStackTrace();
        }
    	
    }

    
    
    /** Build an array of byte into a RAMDirectoryserializable object. */
    public RAMDirectorySerializable(byte [] bytes) {

    	ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
    	DataInputStream din = new DataInputStream(bin);
    	
        try {
            setLockFactory(new SingleInstanceLockFactory());
            // Must mirror toBytes exactly: a long total, an int count, then count pairs of UTF
            // name and file data; for two files this reads long, 2, "a", file a, "b", file b.
            bytesSize = din.readLong();
            int fileMapSize = din.readInt();
            for (int i=0 ; i<fileMapSize ;i++){
            	String fileName = din.readUTF();
            	// The file reads its own bytes from the shared stream, so it must consume exactly
            	// what its toBytes wrote or every later name is misread.
            	RAMFileSerializable rfile = new RAMFileSerializable(this, din);
            	fileMap.put(fileName, rfile);
            }
            
          } catch (IOException e) {
              // A truncated array surfaces here, since EOFException is an IOException, and is
              // rethrown unchecked so callers need no throws clause.
              throw new UncheckedIOException(e);
          }
        	
        }
        
    
    @Override
    public void close() throws IOException {
    	fileMap = null;
    }
    
    @Override
	public IndexOutput createOutput(String name, IOContext context)
            throws IOException {
        ensureOpen();
        // The new file is built outside the lock; only the map swap below needs it.
        RAMFileSerializable file = new RAMFileSerializable(this);
        synchronized (this) {
            RAMFileSerializable existing = fileMap.get(name);
            // Overwriting a name removes the old file's bytes from the total and detaches it from
            // this directory by clearing its directory field.
            if (existing!=null) {
            	bytesSize -= existing.getBytesSize();
            	existing.directory = null;
            }
            fileMap.put(name, file);
        }
        return new RAMOutputStreamSerializable(file);
    }
    
    @Override
    public synchronized void deleteFile(String name) throws IOException {
      ensureOpen();
      RAMFileSerializable file = fileMap.get(name);
      if (file != null) {
        fileMap.remove(name);
        bytesSize -= file.getBytesSize();
        file.directory = null;
      } else {
        // Deleting an unknown name throws rather than being ignored.
        throw new FileNotFoundException(name);
      }
    }
    
    @Override
    public boolean fileExists(String name) throws IOException {
      ensureOpen();
      RAMFileSerializable file = null;
      synchronized (this) {
        file = fileMap.get(name);
      }
      if (file != null) {
        return true;
      }
      return false;
      
    }
    
    @Override
    public long fileLength(String name) throws IOException {
      ensureOpen();
      RAMFileSerializable file;
      synchronized (this) {
        file = fileMap.get(name);
      }
      if (file == null) {
        throw new FileNotFoundException(name);
      }
      // Reports getLength(), which is a separate call from the getBytesSize() used for the running
      // total.
      return file.getLength();
    }
    
    @Override
	/**
     * Returns a stream reading the file named <code>name</code>.
     * 
     * @throws IOException
     *             if the file does not exist
     */
    public IndexInput openInput(String name, IOContext context)
            throws IOException {
        ensureOpen();
        RAMFileSerializable file = null;
        synchronized (this) {
          file = fileMap.get(name);
        }
        if (file == null) {
          throw new FileNotFoundException(name);
        }
        return new RAMInputStreamSerializable(name, file);
    }
  
    @Override
  /** Returns an array of strings, one for each file in the directory. */
    public String[] listAll() throws IOException {
      ensureOpen();
      Set<String> fileNames = fileMap.keySet();
      String[] result = new String[fileNames.size()];
      int i = 0;
      // Order follows HashMap iteration, so callers get names in no defined order.
      for ( Iterator<String> it = fileNames.iterator() ; it.hasNext() ; ){ 
        result[i++] = it.next();
      }
      return result;
      
    }
    
    @Override
    public void sync(Collection<String> names) throws IOException {
		// Nothing to do
    }
    
    
    
    /** Build a byte array representation of the Dir class  */
    public byte[] toBytes() throws IOException{
    	
    	// bytesSize only sets the initial buffer capacity; the stream grows as needed.
    	ByteArrayOutputStream bout = new ByteArrayOutputStream((int)bytesSize);
    	DataOutputStream dout = new DataOutputStream(bout);
    	dout.writeLong(bytesSize);
    	dout.writeInt(fileMap.size());
    	Iterator<Map.Entry<String, RAMFileSerializable>> entries = fileMap.entrySet().iterator();
    	while (entries.hasNext()) {
    	    Map.Entry<String, RAMFileSerializable> entry = entries.next();
    	    // writeUTF stores a two-byte length and then modified UTF-8, which is the form readUTF
    	    // in the constructor expects.
    	    dout.writeUTF(entry.getKey());
    	    RAMFileSerializable file = entry.getValue();
    	    file.toBytes(dout);
    	}
    	dout.flush();
    	// Closing a stream backed by ByteArrayOutputStream leaves the collected bytes intact, so
    	// they are still returned below.
    	dout.close();
    	return bout.toByteArray();
    }
    
}
