package app.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom

/**
 * A source of [Random] backed by [ThreadLocalRandom].
 */
public class ThreadLocalRandomProvider {

    /**
     * Returns the calling thread's instance; it is not meant to be shared across threads.
     */
    fun current(): Random {
        return ThreadLocalRandom.current()
    }

}
