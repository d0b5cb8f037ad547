package app.random

import o9.a_2
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

/**
 * An implementation of [a_2] backed by [ThreadLocalRandom].
 */
public class ThreadLocalRandomProvider : a_2() {

    /**
     * Returns the calling thread's instance; it is not meant to be shared across threads.
     */
    override fun b(): Random {
        return ThreadLocalRandom.current()
    }

}
