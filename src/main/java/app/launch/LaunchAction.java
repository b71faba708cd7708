package app.launch;

public abstract class LaunchAction {

    public abstract void accept(Object input);


}
