package com.objectdb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jdo.Extent;
import javax.jdo.JDOException;
import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;
import javax.jdo.Transaction;

import org.apache.log4j.Logger;

import com.objectdb.StoreFile.Blob;
import com.objectdb.StoreFile.Data;
import com.objectdb.StoreFile.Record;
import com.objectdb.StoreFile.Ref;
import com.objectdb.jdo.OID;

import sun.reflect.ReflectionFactory;

/**
 * Stand-in for ObjectDB's PersistenceManager (ObjectDB is not served): a manager of the embedded
 * store on one StoreFile, which is also its one Transaction.
 * <ul>
 * <li>Stored objects ("entities") are the instances of classes outside java., javax., jdk., sun.
 * and com.sun., enums and arrays excepted. Every non-static field is stored by reflection,
 * transient ones included, except fields named jdo* and fields declared by JDK superclasses.
 * Other values are kept inside them (a JDK value that is not Serializable is left out).</li>
 * <li>Within one manager a stored object is one Java instance, however it is reached. Loading an
 * object loads every stored object it reaches.</li>
 * <li>At commit every loaded object is compared with its state at the last load or commit, and
 * the changed ones are written with every new object they reach. Rollback makes the transaction's
 * new objects transient again and puts the last committed state back into the changed ones.</li>
 * <li>Commits of other managers on the same file reach the loaded objects, in place, at begin, at
 * commit and at a query run outside a transaction; a commit writes only this manager's changed
 * objects on top of the latest file, so the last commit of an object wins.</li>
 * <li>Every method is synchronized on the manager; one manager may serve several threads.</li>
 * </ul>
 */
public final class StoreManager implements PersistenceManager, Transaction
{
    private static final Logger LOG = Logger.getLogger(StoreManager.class);

    /** The managers not yet closed, which JDOHelper asks about an object. */
    private static final List<StoreManager> OPEN = new CopyOnWriteArrayList<StoreManager>();

    private static final Map<Class<?>, Map<String, Field>> FIELDS = new HashMap<Class<?>, Map<String, Field>>();

    private final StoreFile file;

    /** The file state this manager has seen last. */
    private Data view;

    /** The loaded objects by id; commit walks them in id order. */
    private final Map<Long, Object> cache = new TreeMap<Long, Object>();

    private final Map<Object, Long> ids = new IdentityHashMap<Object, Long>();

    /** Objects deleted by this manager or found gone from the file, with their former ids. */
    private final Map<Object, Long> deleted = new IdentityHashMap<Object, Long>();

    /** The stored state of each loaded object, as last loaded or committed. */
    private final Map<Long, Record> snapshot = new HashMap<Long, Record>();

    private final Set<Long> txNew = new HashSet<Long>();

    private final Map<Long, Object> txDeleted = new HashMap<Long, Object>();

    private final Set<Long> dirty = new HashSet<Long>();

    /** New objects whose fields are still to be walked for the objects they reach. */
    private final ArrayDeque<Object> pending = new ArrayDeque<Object>();

    private boolean active;

    private boolean closed;

    StoreManager(StoreFile file)
    {
        this.file = file;
        this.view = file.read();
        OPEN.add(this);
    }

    /** The open manager that stores or has deleted o, or null. */
    public static StoreManager managerOf(Object o)
    {
        for (StoreManager pm : OPEN)
        {
            if (pm.holds(o))
            {
                return pm;
            }
        }
        return null;
    }

    private synchronized boolean holds(Object o)
    {
        return ids.containsKey(o) || deleted.containsKey(o);
    }

    public synchronized boolean isPersistent(Object o)
    {
        Long id = deleted.get(o);
        return ids.containsKey(o) || id != null && txDeleted.containsKey(id);
    }

    public synchronized boolean isDeleted(Object o)
    {
        return deleted.containsKey(o);
    }

    /** Writes o at the next commit even if no change is seen. */
    public synchronized void makeDirty(Object o)
    {
        Long id = ids.get(o);
        if (id != null)
        {
            dirty.add(id);
        }
    }

    public synchronized boolean isClosed()
    {
        return closed;
    }

    public synchronized void close()
    {
        if (closed)
        {
            return;
        }
        if (active)
        {
            throw new JDOUserException("the transaction is still active");
        }
        closed = true;
        OPEN.remove(this);
        cache.clear();
        ids.clear();
        deleted.clear();
        snapshot.clear();
    }

    public Transaction currentTransaction()
    {
        return this;
    }

    public synchronized void begin()
    {
        checkOpen();
        if (active)
        {
            throw new JDOUserException("the transaction is already active");
        }
        refresh(file.read());
        active = true;
    }

    public synchronized boolean isActive()
    {
        return active;
    }

    /** A commit that fails leaves the transaction active, to be rolled back. */
    public synchronized void commit()
    {
        checkActive();
        Map<Long, Record> changed = new LinkedHashMap<Long, Record>();
        pending.clear();
        pending.addAll(cache.values());
        while (!pending.isEmpty())
        {
            Object o = pending.poll();
            Long id = ids.get(o);
            Record r = encode(o, true);
            if (dirty.contains(id) || !r.equals(snapshot.get(id)))
            {
                changed.put(id, r);
            }
        }
        Data d = file.commit(changed, txDeleted.keySet());
        snapshot.putAll(changed);
        snapshot.keySet().removeAll(txDeleted.keySet());
        endTransaction();
        refresh(d);
    }

    public synchronized void rollback()
    {
        checkActive();
        for (Long id : txNew)
        {
            ids.remove(cache.remove(id));
        }
        for (Map.Entry<Long, Object> e : txDeleted.entrySet())
        {
            deleted.remove(e.getValue());
            if (!txNew.contains(e.getKey()))
            {
                cache.put(e.getKey(), e.getValue());
                ids.put(e.getValue(), e.getKey());
            }
        }
        Map<Long, Record> restore = new LinkedHashMap<Long, Record>();
        for (Map.Entry<Long, Object> e : cache.entrySet())
        {
            Record last = snapshot.get(e.getKey());
            if (last != null && !encode(e.getValue(), false).equals(last))
            {
                restore.put(e.getKey(), last);
            }
        }
        load(restore);
        endTransaction();
    }

    private void endTransaction()
    {
        active = false;
        txNew.clear();
        txDeleted.clear();
        dirty.clear();
        pending.clear();
    }

    public synchronized void makePersistent(Object o)
    {
        checkActive();
        if (!isEntity(o))
        {
            throw new JDOUserException("not a class the store keeps: " + (o == null ? null : o.getClass()));
        }
        if (!ids.containsKey(o))
        {
            deleted.remove(o);
            persist(o);
            while (!pending.isEmpty())
            {
                encode(pending.poll(), true);
            }
        }
    }

    public synchronized void deletePersistent(Object o)
    {
        checkActive();
        Long id = ids.remove(o);
        if (id == null)
        {
            throw new JDOUserException("not persistent in this PersistenceManager: " + o);
        }
        cache.remove(id);
        deleted.put(o, id);
        txDeleted.put(id, o);
    }

    public synchronized Object getObjectId(Object o)
    {
        Long id = ids.get(o);
        return id == null ? null : new OID(id);
    }

    public synchronized Object getObjectById(Object oid, boolean validate)
    {
        checkOpen();
        Object o = object(((OID)oid).getNumber());
        if (o == null)
        {
            throw new JDOUserException("no stored object with id " + oid);
        }
        return o;
    }

    public Extent getExtent(final Class c, final boolean subclasses)
    {
        return new Extent()
        {
            public Iterator iterator()
            {
                return Collections.unmodifiableList(candidates(c, subclasses)).iterator();
            }

            public Class getCandidateClass()
            {
                return c;
            }

            public boolean hasSubclasses()
            {
                return subclasses;
            }
        };
    }

    public Query newQuery(Class c)
    {
        return newQuery(c, null);
    }

    public Query newQuery(Class c, String filter)
    {
        return new StoreQuery(this, c, true, filter);
    }

    public Query newQuery(Extent extent, String filter)
    {
        return new StoreQuery(this, extent.getCandidateClass(), extent.hasSubclasses(), filter);
    }

    /**
     * The stored instances of c (and of its subclasses when asked), new ones of this transaction
     * included, in creation order. Outside a transaction the manager first takes in other
     * managers' commits.
     */
    synchronized List<Object> candidates(Class<?> c, boolean subclasses)
    {
        checkOpen();
        if (!active)
        {
            refresh(file.read());
        }
        TreeMap<Long, Object> found = new TreeMap<Long, Object>();
        for (Map.Entry<Long, Record> e : view.records.entrySet())
        {
            Class<?> k = classFor(e.getValue().className);
            if (k != null && (k == c || subclasses && c.isAssignableFrom(k)))
            {
                Object o = object(e.getKey());
                if (o != null)
                {
                    found.put(e.getKey(), o);
                }
            }
        }
        for (Long id : txNew)
        {
            Object o = cache.get(id);
            if (o != null && (o.getClass() == c || subclasses && c.isInstance(o)))
            {
                found.put(id, o);
            }
        }
        return new ArrayList<Object>(found.values());
    }

    private void checkOpen()
    {
        if (closed)
        {
            throw new JDOFatalUserException("the PersistenceManager is closed");
        }
    }

    private void checkActive()
    {
        checkOpen();
        if (!active)
        {
            throw new JDOUserException("no active transaction");
        }
    }

    /** Takes in d, outside a transaction: loaded objects changed there are set in place. */
    private void refresh(Data d)
    {
        if (d == view)
        {
            return;
        }
        view = d;
        Map<Long, Record> changed = new LinkedHashMap<Long, Record>();
        for (Long id : new ArrayList<Long>(cache.keySet()))
        {
            Record r = d.records.get(id);
            if (r == null)
            {
                Object o = cache.remove(id);
                ids.remove(o);
                deleted.put(o, id);
                snapshot.remove(id);
            }
            else if (!r.equals(snapshot.get(id)))
            {
                changed.put(id, r);
            }
        }
        load(changed);
    }

    /** The instance of a stored id, loaded when needed; null if there is none. */
    private Object object(long id)
    {
        Object o = cache.get(id);
        Record r = view.records.get(id);
        if (o == null && r != null && !txDeleted.containsKey(id))
        {
            load(Collections.singletonMap(id, r));
            o = cache.get(id);
        }
        return o;
    }

    /**
     * Sets the given records into their instances, making the missing ones, and loads every stored
     * object they reach that is not loaded yet. Plain values and references are set first, so
     * that the objects' ids are in place when the collections holding them are rebuilt.
     */
    private void load(Map<Long, Record> records)
    {
        Map<Long, Record> fill = new LinkedHashMap<Long, Record>();
        ArrayDeque<Long> todo = new ArrayDeque<Long>(records.keySet());
        while (!todo.isEmpty())
        {
            Long id = todo.poll();
            Record r = records.get(id);
            if (fill.containsKey(id) || r == null && (cache.containsKey(id) || txDeleted.containsKey(id)))
            {
                continue;
            }
            if (r == null && (r = view.records.get(id)) == null)
            {
                continue;
            }
            if (!cache.containsKey(id))
            {
                Object o = newInstance(classFor(r.className));
                if (o == null)
                {
                    continue;
                }
                cache.put(id, o);
                ids.put(o, id);
            }
            fill.put(id, r);
            snapshot.put(id, r);
            for (Object v : r.fields.values())
            {
                if (v instanceof Ref)
                {
                    todo.add(((Ref)v).id);
                }
                else if (v instanceof Blob)
                {
                    todo.addAll(((Blob)v).refs);
                }
            }
        }
        for (int pass = 0; pass < 2; pass++)
        {
            for (Map.Entry<Long, Record> e : fill.entrySet())
            {
                Object o = cache.get(e.getKey());
                Map<String, Field> fields = fields(o.getClass());
                for (Map.Entry<String, Object> v : e.getValue().fields.entrySet())
                {
                    Field f = fields.get(v.getKey());
                    if (f != null && (v.getValue() instanceof Blob) == (pass == 1)
                            && !(v.getValue() == null && f.getType().isPrimitive()))
                    {
                        try
                        {
                            f.set(o, decode(v.getValue()));
                        }
                        catch (IllegalAccessException | IllegalArgumentException ex)
                        {
                            LOG.debug("field " + f + " not loaded", ex);
                        }
                    }
                }
            }
        }
    }

    /** Makes o persistent with a new id; its fields are walked from pending. */
    private long persist(Object o)
    {
        long id = file.allocate();
        cache.put(id, o);
        ids.put(o, id);
        txNew.add(id);
        pending.add(o);
        return id;
    }

    /** The id of a referenced object: a new object gets one when assign is set, else 0. */
    private long refId(Object o, boolean assign)
    {
        Long id = ids.get(o);
        if (id == null)
        {
            id = deleted.get(o);
        }
        return id != null ? id : assign ? persist(o) : 0;
    }

    private Record encode(Object o, boolean assign)
    {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Field> e : fields(o.getClass()).entrySet())
        {
            try
            {
                values.put(e.getKey(), encodeValue(e.getValue().get(o), assign));
            }
            catch (NotSerializableException ex)
            {
                LOG.debug("field " + e.getValue() + " not stored", ex);
            }
            catch (IOException | IllegalAccessException ex)
            {
                throw new JDOException("cannot store " + e.getValue(), ex);
            }
        }
        return new Record(o.getClass().getName(), values);
    }

    private Object encodeValue(Object v, final boolean assign) throws IOException
    {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Character
                || v instanceof Number && v.getClass().getName().startsWith("java.lang."))
        {
            return v;
        }
        if (isEntity(v))
        {
            return new Ref(refId(v, assign));
        }
        final List<Long> refs = new ArrayList<Long>();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes)
        {
            {
                enableReplaceObject(true);
            }

            @Override
            protected Object replaceObject(Object x)
            {
                if (!isEntity(x))
                {
                    return x;
                }
                Ref ref = new Ref(refId(x, assign));
                refs.add(ref.id);
                return ref;
            }
        };
        out.writeObject(v);
        out.close();
        return new Blob(bytes.toByteArray(), refs);
    }

    private Object decode(Object v)
    {
        if (v instanceof Ref)
        {
            return cache.get(((Ref)v).id);
        }
        if (!(v instanceof Blob))
        {
            return v;
        }
        try
        {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(((Blob)v).bytes))
            {
                {
                    enableResolveObject(true);
                }

                @Override
                protected Object resolveObject(Object x)
                {
                    return x instanceof Ref ? cache.get(((Ref)x).id) : x;
                }
            };
            return in.readObject();
        }
        catch (IOException | ClassNotFoundException e)
        {
            throw new JDOException("cannot load a stored value", e);
        }
    }

    private static boolean isEntity(Object o)
    {
        return o != null && !(o instanceof Enum) && !(o instanceof OID) && !o.getClass().isArray()
                && !isJdk(o.getClass());
    }

    private static boolean isJdk(Class<?> c)
    {
        String n = c.getName();
        return n.startsWith("java.") || n.startsWith("javax.") || n.startsWith("jdk.")
                || n.startsWith("sun.") || n.startsWith("com.sun.");
    }

    /** The stored fields of c by record key, in the order of the class and its superclasses. */
    private static Map<String, Field> fields(Class<?> c)
    {
        synchronized (FIELDS)
        {
            Map<String, Field> fields = FIELDS.get(c);
            if (fields == null)
            {
                fields = new LinkedHashMap<String, Field>();
                for (Class<?> k = c; k != null && !isJdk(k); k = k.getSuperclass())
                {
                    for (Field f : k.getDeclaredFields())
                    {
                        if (!Modifier.isStatic(f.getModifiers()) && !f.getName().startsWith("jdo"))
                        {
                            f.setAccessible(true);
                            fields.put(fields.containsKey(f.getName()) ? k.getName() + "." + f.getName() : f.getName(), f);
                        }
                    }
                }
                FIELDS.put(c, fields);
            }
            return fields;
        }
    }

    private static Class<?> classFor(String name)
    {
        try
        {
            return Class.forName(name, false, StoreManager.class.getClassLoader());
        }
        catch (ClassNotFoundException e)
        {
            LOG.debug("stored class not found: " + name);
            return null;
        }
    }

    /**
     * A new instance through the class's no-arg constructor, or, when it has none, the way
     * deserialization makes one, without running any constructor of the class.
     */
    private static Object newInstance(Class<?> c)
    {
        if (c == null)
        {
            return null;
        }
        try
        {
            try
            {
                Constructor<?> k = c.getDeclaredConstructor();
                k.setAccessible(true);
                return k.newInstance();
            }
            catch (NoSuchMethodException e)
            {
                return ReflectionFactory.getReflectionFactory()
                        .newConstructorForSerialization(c, Object.class.getDeclaredConstructor())
                        .newInstance();
            }
        }
        catch (ReflectiveOperationException e)
        {
            throw new JDOException("cannot make an instance of " + c, e);
        }
    }
}
