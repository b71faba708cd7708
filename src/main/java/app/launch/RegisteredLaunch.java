package app.launch;

import contract.ActivityResultContract;

public final class RegisteredLaunch extends LaunchAction {

    public final int mode;
    public final ActivityResultContract contract;
    public final ActivityRegistry registry;
    public final String key;

    public RegisteredLaunch(ActivityRegistry registry, String key, ActivityResultContract contract, int mode) {
        this.mode = mode;
        this.registry = registry;
        this.key = key;
        this.contract = contract;
    }

    @Override
        public final void accept(Object input) {
        // Every mode launches the same way: look up the request code, mark the key as launched, dispatch.
        switch(mode) {

    case 0: {
        final Integer code = registry.requestCodes.get(key);
        if (code == null) {
            final StringBuilder sb = new StringBuilder("Attempting to launch an unregistered ActivityResultLauncher with contract ");
            sb.append(contract);
            sb.append(" and input ");
            sb.append(input);
            sb.append(". You must ensure the ActivityResultLauncher is registered before calling launch().");
            throw new IllegalStateException(sb.toString());
        } else {
            registry.pendingKeys.add(key);
            try {

                registry.dispatch(code, contract, input);
                return;
            } catch (final Exception exception) {
                registry.pendingKeys.remove(key);
                throw exception;
            }
        }
    }
    default: {
        final Integer code = registry.requestCodes.get(key);
        if (code == null) {
            final StringBuilder sb = new StringBuilder("Attempting to launch an unregistered ActivityResultLauncher with contract ");
            sb.append(contract);
            sb.append(" and input ");
            sb.append(input);
            sb.append(". You must ensure the ActivityResultLauncher is registered before calling launch().");
            throw new IllegalStateException(sb.toString());
        } else {
            registry.pendingKeys.add(key);
            try {

                registry.dispatch(code, contract, input);
                return;
            } catch (final Exception exception) {
                registry.pendingKeys.remove(key);
                throw exception;
            }
        }
    }
    }
    }

    public void unregister() {
        registry.removeKey(key);
    }
}
