package com.objectdb;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import javax.jdo.JDOException;

/**
 * Stand-in for ObjectDB's database file (ObjectDB is not served): the one file of a database path.
 * It holds a version (a random number, new at every commit), the next free object id, then the
 * Java serialization of a TreeMap of object id to Record. A commit writes a temporary file beside
 * it and renames it over the old one, so a reader sees the whole of one commit or of the next.
 * All managers opened on one path in this JVM share one StoreFile, which keeps the state last read
 * or written and reads the file again only when its version has changed. Two processes writing
 * one file at once are not supported.
 */
final class StoreFile
{
    private static final Map<String, StoreFile> FILES = new HashMap<String, StoreFile>();

    private static final Random RANDOM = new Random();

    private final File file;

    private Data data;

    private long nextId = 1;

    private StoreFile(File file)
    {
        this.file = file;
    }

    /** The StoreFile of path, creating the file and its folder when missing. */
    static StoreFile open(String path)
    {
        File f = new File(path).getAbsoluteFile();
        StoreFile store;
        synchronized (FILES)
        {
            store = FILES.get(f.getPath());
            if (store == null)
            {
                store = new StoreFile(f);
                FILES.put(f.getPath(), store);
            }
        }
        synchronized (store)
        {
            if (!f.exists())
            {
                store.write(new TreeMap<Long, Record>());
            }
        }
        return store;
    }

    /** The file's current state: a deleted file reads as an empty store. */
    synchronized Data read()
    {
        if (!file.exists())
        {
            if (data == null || data.version != 0)
            {
                data = new Data(0, new TreeMap<Long, Record>());
            }
            return data;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file))))
        {
            long version = in.readLong();
            long fileNextId = in.readLong();
            if (data == null || data.version != version)
            {
                data = new Data(version, (TreeMap<Long, Record>)new ObjectInputStream(in).readObject());
            }
            nextId = Math.max(nextId, fileNextId);
            return data;
        }
        catch (IOException | ClassNotFoundException e)
        {
            throw new JDOException("cannot read " + file, e);
        }
    }

    /** A new object id, never given out before for this file in this JVM. */
    synchronized long allocate()
    {
        if (data == null)
        {
            read();
        }
        return nextId++;
    }

    /** Writes the changed records and drops the deleted ones, on top of the latest file state. */
    synchronized Data commit(Map<Long, Record> changed, Set<Long> deleted)
    {
        TreeMap<Long, Record> records = new TreeMap<Long, Record>(read().records);
        records.putAll(changed);
        records.keySet().removeAll(deleted);
        return write(records);
    }

    private Data write(TreeMap<Long, Record> records)
    {
        long version;
        do
        {
            version = RANDOM.nextLong();
        }
        while (version == 0 || data != null && version == data.version);
        File tmp = null;
        try
        {
            file.getParentFile().mkdirs();
            tmp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
            try (FileOutputStream fos = new FileOutputStream(tmp))
            {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(fos));
                out.writeLong(version);
                out.writeLong(nextId);
                ObjectOutputStream oos = new ObjectOutputStream(out);
                oos.writeObject(records);
                oos.flush();
                fos.getFD().sync();
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        }
        catch (IOException e)
        {
            if (tmp != null)
            {
                tmp.delete();
            }
            throw new JDOException("cannot write " + file, e);
        }
        data = new Data(version, records);
        return data;
    }

    @Override
    public String toString()
    {
        return file.getPath();
    }

    /** One state of the file. Neither it nor its records change once made. */
    static final class Data
    {
        final long version;

        final TreeMap<Long, Record> records;

        Data(long version, TreeMap<Long, Record> records)
        {
            this.version = version;
            this.records = records;
        }
    }

    /**
     * The stored state of one object: its class and its fields by name (a field hidden by a
     * subclass's field of the same name is keyed "declaring.class.Name.field"). A value is null,
     * a String, a boxed primitive, a Ref to another object, or a Blob.
     */
    static final class Record implements Serializable
    {
        private static final long serialVersionUID = 1L;

        final String className;

        final Map<String, Object> fields;

        Record(String className, Map<String, Object> fields)
        {
            this.className = className;
            this.fields = fields;
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof Record && ((Record)o).className.equals(className)
                    && ((Record)o).fields.equals(fields);
        }

        @Override
        public int hashCode()
        {
            return fields.hashCode();
        }
    }

    /** A reference to the stored object with this id. */
    static final class Ref implements Serializable
    {
        private static final long serialVersionUID = 1L;

        final long id;

        Ref(long id)
        {
            this.id = id;
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof Ref && ((Ref)o).id == id;
        }

        @Override
        public int hashCode()
        {
            return Long.hashCode(id);
        }
    }

    /**
     * Any other value (a collection, a map, an array, a Date...), kept as Java serialization in
     * which every stored object it holds is replaced by a Ref; refs lists those objects' ids.
     */
    static final class Blob implements Serializable
    {
        private static final long serialVersionUID = 1L;

        final byte[] bytes;

        final List<Long> refs;

        Blob(byte[] bytes, List<Long> refs)
        {
            this.bytes = bytes;
            this.refs = refs;
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof Blob && Arrays.equals(((Blob)o).bytes, bytes);
        }

        @Override
        public int hashCode()
        {
            return Arrays.hashCode(bytes);
        }
    }
}
