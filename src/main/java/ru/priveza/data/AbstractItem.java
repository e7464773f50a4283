/*
 * Base for observable items that have a numeric ID and can take their data from another item of
 * the same kind.
 */
package ru.priveza.data;

import java.util.Observable;

public abstract class AbstractItem<T extends AbstractItem> extends Observable {
	public abstract long getId();

    protected abstract void updateItem(T item);
}
