// Stand-in name for the executor that task listeners run on.
package executors

typealias Executor = java.util.concurrent.Executor
