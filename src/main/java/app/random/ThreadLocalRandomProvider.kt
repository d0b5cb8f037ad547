package app.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom

/**
 * An implementation of [a_2] backed by [ThreadLocalRandom].
 */
public class ThreadLocalRandomProvider {

    /**
     * Returns the calling thread's instance; it is not meant to be shared across threads.
     */
    fun b(): Random {
        return ThreadLocalRandom.current()
    }

}
