package stubserver

/** Test code only: what a test sets in, or reads from, the stand-in server's state. */
object StubState {
    /** Marks an item paid, so the e-commerce licence check answers "true" for it. */
    fun markPaid(itemId: String) = synchronized(StubServer::class.java) { StubServer.store.paid.add(itemId) }

    /** The verb ids of the statements that the LRS holds about an activity. */
    fun statementVerbs(activityId: String): List<String> = synchronized(StubServer::class.java) {
        StubServer.store.statements.values.filter { it.getAsJsonObject("object")["id"].asString == activityId }
            .map { it.getAsJsonObject("verb")["id"].asString }
    }
}
