package pool;

import tasks.TaskRunner;

/** Stand-in for OkHttp's RealConnectionPool: the task runner it cleans up on. */
public final class ConnectionPool {
    public final TaskRunner taskRunner;

    public ConnectionPool(TaskRunner taskRunner) {
        this.taskRunner = taskRunner;
    }
}
