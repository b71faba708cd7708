package tasks;

/** Stand-in for OkHttp's TaskRunner: its shared instance. */
public final class TaskRunner {
    public static final TaskRunner INSTANCE = new TaskRunner();

    private TaskRunner() {}
}
