package ru.priveza.data;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps the user's marks as an observable list and orders them by distance from a given point.
 * Unlike the parent, setting a new list replaces the old one outright instead of merging it by ID,
 * and then notifies observers once.
 */
public class MarkList extends ObservableList<Mark> {
    public MarkList(List<Mark> list) {
        super(list);
    }

    @Override
    public void setList(List<Mark> list) {
        // Because the reference is replaced, single marks get no update notice; only observers of
        // the list hear of the change.
        this.list = list;
        setChanged();
        notifyObservers();
    }

    public void setDistance(final double latitude, final double longitude) {
        for (Mark mark : list) {
            int distance = mark.distance(latitude, longitude);
            mark.setDistance(distance);
        }

        // The sort is ascending, so the nearest mark comes first, and marks at equal distances
        // keep their order because Collections.sort is stable.
        Collections.sort(list, new Comparator<Mark>() {
            @Override
            public int compare(Mark lhs, Mark rhs) {
                Integer ld = new Integer(lhs.getDistance());
                Integer rd = new Integer(rhs.getDistance());
                return ld.compareTo(rd);
            }

            @Override
            public boolean equals(Object o) {
                return false;
            }
        });

    }
}
