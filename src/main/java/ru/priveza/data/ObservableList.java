/*
 * Wraps a list of ID-bearing items so observers hear when it changes. setList merges a new list
 * into the held one by ID: known items take the new data and move to their new place, new ones are
 * inserted, and missing ones are dropped. Observers of single items therefore keep the same
 * objects. Lookups scan by ID, and iteration works on a copy.
 */
package ru.priveza.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObservableList<T extends AbstractItem> extends Observable implements Iterable<T> {
	protected static Logger logger = LoggerFactory.getLogger("GS");
	protected volatile List<T> list = null;

	protected ObservableList(List<T> list) {
		super();
		// The wrapper guards single calls only; iterator() hands out a copy instead.
		this.list = Collections.synchronizedList(list);
	}

	public synchronized void setList(List<T> list) {
        // Example: held [A1, B2, C3] and new [C3', A1'] give C moved to 0, A staying at 1 and B
        // dropped, ending as [C, A] with data taken from the new items.
        int pos = 0;

        // update known items and move them to the position they have in the new list
        for(T item : list) {
            T dupItem = findByID(item.getId());
            int index = 0;
            if (dupItem != null) {
                // Copies the new item's data into the held one, which notifies that item's own
                // observers.
                updateItem(item);
                index = this.list.indexOf(dupItem);
                if (index != pos) {
                    this.list.remove(dupItem);
                    this.list.add(pos, dupItem);
                }
            } else {
                // An unknown item goes in at the position it has in the new list.
                this.list.add(pos, item);
            }

            ++pos;
        }

        // drop items that are absent from the new list
        List<T> arr = new ArrayList<T>();
        for(T item : this.list) {
            T dupItem = findByID(list, item.getId());
            if (dupItem == null) {
                // Items are collected first and removed after the loop, since removing while
                // iterating the list would fail.
                arr.add(item);
            }
        }

        this.list.removeAll(arr);

		setChanged();
		notifyObservers();
	}

	public void updateItem(T item) {
		T existItem = findByID(list, item.getId());
		// Precondition: an item with this ID must be held; otherwise existItem is null and this
		// line throws.
		existItem.updateItem(item);
	}

	public int size() {
		return list.size();
	}

	public T getAt(int pos) {
		return list.get(pos);
	}


	public T findByID(long uniqueID) {
		return findByID(list, uniqueID);
	}

	@Override
	public synchronized Iterator<T> iterator() {
		// The copy lets callers iterate while another thread changes the list.
		return new ArrayList<T>(list).iterator();
	}

	protected static <T extends AbstractItem> T findByID(List<T> list, long uniqueID) {
		T selectedItem = null;
        // Linear scan that returns the first match, or null if there is none.
        for (T item : list) {
            if (item.getId() == uniqueID) {
                selectedItem = item;
                break;
            }
        }
		return selectedItem;
	}
}
