// Stand-in for the maker's dev.specto.resilient library, which can't be had here: only what the
// plugin calls. It is compiled into the plugin jar.
package dev.specto.resilient

class ExpectationException(message: String) : RuntimeException(message)

interface ExpectationHandler<T> {
    fun handleFail(e: ExpectationException): T
}

object Resilient {
    private var globalExpectationHandler: ExpectationHandler<*>? = null

    fun setGlobalExpectationHandler(handler: ExpectationHandler<*>) {
        globalExpectationHandler = handler
    }

    /** Hands an ExpectationException with the message to the global handler, or throws it. */
    fun handleExpectationFail(message: String) {
        val e = ExpectationException(message)
        (globalExpectationHandler ?: throw e).handleFail(e)
    }
}

/** Under Return, a failed expectation skips the rest of the expect block. */
object Return

class Expectations internal constructor() {
    fun <T : Any> isNotNull(value: T?, message: () -> String): T = value ?: fail(message())

    fun isTrue(condition: Boolean, message: () -> String) {
        if (!condition) fail(message())
    }

    fun fail(message: String): Nothing {
        Resilient.handleExpectationFail(message)
        throw SkipRest()
    }
}

private class SkipRest : RuntimeException()

fun expect(@Suppress("UNUSED_PARAMETER") mode: Return, block: Expectations.() -> Unit) {
    try {
        Expectations().block()
    } catch (e: SkipRest) {
        // The failure was handed to the global handler; the rest of the block is skipped.
    }
}
