/*
 * Reuses objects up to a fixed number of free slots. newObject takes the most recently freed
 * object, or creates one if none are free, and then initializes it. freeObject finalizes an object
 * and keeps it only while there is room. Both methods are synchronized on the pool.
 */
package luck.technology.objectpool;

import java.util.LinkedList;

public abstract class ObjectPool<T> {

	/**
	 * With pSize 3 this is 2, and freeObject stores objects while the index is -1, 0 or 1, which
	 * makes three at most. With pSize 0, no object is ever kept.
	 */
	protected final int maxFreeObjectIndex;

	protected final LinkedList<T> freeObjects = new LinkedList<T>();

	/**
	 * Holds the index of the last free object, or -1 when none are free.
	 */
	protected int freeObjectIndex = -1;

	public ObjectPool(final int pSize) {
		this.maxFreeObjectIndex = pSize - 1;
	}

	protected abstract T createPoolObject();

	protected void finalizePoolObject(final T _poolObject) {}

	protected abstract void initializePoolObject(final T _poolObject);

	public synchronized T newObject() {
		T objectInstance;
		if (this.freeObjectIndex == -1) {
			objectInstance = this.createPoolObject();
		} else {
			// Removes the last element, so objects are reused last-in, first-out.
			objectInstance = this.freeObjects.remove(this.freeObjectIndex);
			this.freeObjectIndex = this.freeObjects.size() - 1;
		}
		this.initializePoolObject(objectInstance);
		return objectInstance;
	}

	public synchronized void freeObject(final T pObject) {
		if (pObject == null)
			return;
		// doubling free check
		if (this.freeObjects.contains(pObject))
			return;

		// The object is finalized even when the pool is full. In that case it is then simply not
		// stored.
		this.finalizePoolObject(pObject);
		if (this.freeObjectIndex < this.maxFreeObjectIndex) {
			this.freeObjects.add(pObject);
			this.freeObjectIndex = this.freeObjects.size() - 1;
		}
	}
}
