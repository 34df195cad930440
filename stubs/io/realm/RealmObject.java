// Stand-in for io.realm's RealmObject (see README): the base of the models; it has no fields of its own.
package io.realm;

public abstract class RealmObject {

    /**
     * No write transaction is checked here, unlike Realm, which throws IllegalStateException when
     * an object is deleted outside one.
     */
    public final void deleteFromRealm() {
        Realm.delete(this);
    }
}
