package unnamed;

/**
 * held by the one running service instance
 */
public final class SingletonLock {
    /**
     * Class-wide holder, guarded by the class monitor, so at most one instance owns the lock at a
     * time.
     */
    private static SingletonLock owner;

    public boolean acquire() {
        synchronized (SingletonLock.class) {
            if (owner != null) {
                return false;
            }
            owner = this;
            return true;
        }
    }

    public void release() {
        synchronized (SingletonLock.class) {
            // A release by a non-owner is ignored, so a duplicate that failed to acquire cannot
            // free the owner's lock.
            if (owner == this) {
                owner = null;
            }
        }
    }
}
