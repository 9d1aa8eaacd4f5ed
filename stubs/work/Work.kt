// Stand-ins for a coroutine worker's continuation and results (WorkManager is not served here).
package work

class WorkCompletion

class WorkSuccess

class WorkFailure
