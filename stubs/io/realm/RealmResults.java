// Stand-in for io.realm's RealmResults (see README): a list of the stored objects that a query found.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final List<E> objects;

    RealmResults(List<E> objects) {
        this.objects = objects;
    }

    @Override
    public E get(int index) {
        return objects.get(index);
    }

    @Override
    public int size() {
        return objects.size();
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return sorted(order(fieldName, sortOrder));
    }

    public RealmResults<E> sort(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        return sorted(order(fieldName1, sortOrder1).thenComparing(order(fieldName2, sortOrder2)));
    }

    /**
     * Deletes without checking for a write transaction and keeps the deleted objects in this list,
     * whereas Realm requires a transaction and its results empty out.
     */
    public boolean deleteAllFromRealm() {
        for (E object : objects) {
            Realm.delete(object);
        }
        return !objects.isEmpty();
    }

    private RealmResults<E> sorted(Comparator<E> comparator) {
        List<E> copy = new ArrayList<>(objects);
        copy.sort(comparator);
        return new RealmResults<>(copy);
    }

    // null comes first in ascending order, last in descending order
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Comparator<E> order(String fieldName, Sort sortOrder) {
        Comparator<Comparable> values = Comparator.nullsFirst(Comparator.naturalOrder());
        Comparator<E> comparator = (a, b) -> values.compare(
                (Comparable) Realm.get(a, fieldName), (Comparable) Realm.get(b, fieldName));
        return sortOrder == Sort.DESCENDING ? comparator.reversed() : comparator;
    }
}
