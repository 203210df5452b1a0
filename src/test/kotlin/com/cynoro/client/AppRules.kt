package com.cynoro.client

import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.koin.core.context.stopKoin

/**
 * Stops Koin, which closes the database, only after [compose] has closed the activity and left its
 * test scope, so background work still running can't fail the test on a closed database.
 */
fun stoppingKoinAfter(compose: TestRule): RuleChain =
    RuleChain.outerRule(object : ExternalResource() { override fun after() = stopKoin() }).around(compose)
