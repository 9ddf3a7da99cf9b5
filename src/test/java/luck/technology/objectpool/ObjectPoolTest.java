/*
 * Checks that a pool with room for one free object hands a freed object back on the next request,
 * keeps no second one, and initializes every object it hands out.
 */
package luck.technology.objectpool;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

public class ObjectPoolTest {

    @Test
    public void freedObjectsAreReusedUpToThePoolSize() {
        final List<StringBuilder> initialized = new ArrayList<>();
        ObjectPool<StringBuilder> pool = new ObjectPool<StringBuilder>(1) {
            @Override protected StringBuilder createPoolObject() { return new StringBuilder(); }
            @Override protected void initializePoolObject(StringBuilder o) { initialized.add(o); }
        };
        StringBuilder first = pool.newObject();
        StringBuilder second = pool.newObject();
        assertNotSame(first, second);
        pool.freeObject(first);
        pool.freeObject(first);
        pool.freeObject(second);
        pool.freeObject(null);
        assertSame(first, pool.newObject());
        StringBuilder fresh = pool.newObject();
        // The pool already held first when second was freed, so second was not kept and this call
        // creates a new object.
        assertNotSame(second, fresh);
        // Four newObject calls give four initializations, so a reused object is initialized again.
        assertEquals(4, initialized.size());
    }
}
