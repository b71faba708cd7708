package app.launch;

import contract.ActivityResultContract;

import java.util.ArrayList;
import java.util.LinkedHashMap;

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
        final ActivityRegistry targetRegistry = registry;
        final LinkedHashMap codes = targetRegistry.requestCodes;
        final String launchKey = key;
        final Object code = codes.get(launchKey);
        final ActivityResultContract launchContract = contract;
        if (code == null) {
            final StringBuilder sb = new StringBuilder("Attempting to launch an unregistered ActivityResultLauncher with contract ");
            sb.append(launchContract);
            sb.append(" and input ");
            sb.append(input);
            sb.append(". You must ensure the ActivityResultLauncher is registered before calling launch().");
            throw new IllegalStateException(sb.toString());
        } else {
            final int intValue = ((Number)code).intValue();
            final ArrayList pendingKeys = targetRegistry.pendingKeys;
            pendingKeys.add(launchKey);
            try {

                targetRegistry.dispatch(intValue, launchContract, input);
                return;
            } catch (final Exception exception) {
                pendingKeys.remove(launchKey);
                throw exception;
            }
        }
    }
    default: {
        final ActivityRegistry targetRegistry = registry;
        final LinkedHashMap codes = targetRegistry.requestCodes;
        final String launchKey = key;
        final Object code = codes.get(launchKey);
        final ActivityResultContract launchContract = contract;
        if (code == null) {
            final StringBuilder sb = new StringBuilder("Attempting to launch an unregistered ActivityResultLauncher with contract ");
            sb.append(launchContract);
            sb.append(" and input ");
            sb.append(input);
            sb.append(". You must ensure the ActivityResultLauncher is registered before calling launch().");
            throw new IllegalStateException(sb.toString());
        } else {
            final int intValue = ((Number)code).intValue();
            final ArrayList pendingKeys = targetRegistry.pendingKeys;
            pendingKeys.add(launchKey);
            try {

                targetRegistry.dispatch(intValue, launchContract, input);
                return;
            } catch (final Exception exception) {
                pendingKeys.remove(launchKey);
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
