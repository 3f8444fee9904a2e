/*
 * Stand-in for the maker's sysazo library, which no registry serves: only the members that the
 * program calls, written from those calls.
 */
package sysazo.persist;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.TreeSet;

/**
 * A sorted set kept in a file: the comparator and the elements are written there with Java
 * serialization after every change, and read back by load.
 */
public class PersistentTreeSet<T> {

	/**
	 * Orders the elements; it is stored in the file with them.
	 */
	public interface PersistentComparator<T> extends Comparator<T>, Serializable {
	}

	private File file;
	private PersistentComparator<T> comparator;
	private TreeSet<T> elements;

	/**
	 * Starts an empty set in file, which is written at once.
	 */
	public void create(File file, PersistentComparator<T> comparator) throws IOException {
		this.file = file;
		this.comparator = comparator;
		this.elements = new TreeSet<T>(comparator);
		save();
	}

	@SuppressWarnings("unchecked")
	public void load(File file) throws IOException {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			comparator = (PersistentComparator<T>) in.readObject();
			elements = new TreeSet<T>(comparator);
			elements.addAll((ArrayList<T>) in.readObject());
		} catch (ClassNotFoundException e) {
			throw new IOException("unreadable set in " + file, e);
		}
		this.file = file;
	}

	public synchronized boolean contains(T probe) {
		return elements.contains(probe);
	}

	/**
	 * An element equal to one already held, by the comparator, is not added.
	 */
	public synchronized boolean add(T element) {
		boolean added = elements.add(element);
		if (added) {
			try {
				save();
			} catch (IOException e) {
				throw new IllegalStateException("cannot write " + file, e);
			}
		}
		return added;
	}

	/**
	 * The stored element that the comparator finds equal to probe, or null.
	 */
	public synchronized T getPersistedValue(T probe) {
		T found = elements.ceiling(probe);
		return found != null && comparator.compare(found, probe) == 0 ? found : null;
	}

	public synchronized void close() throws IOException {
		save();
	}

	private void save() throws IOException {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file, false))) {
			out.writeObject(comparator);
			out.writeObject(new ArrayList<T>(elements));
		}
	}
}
