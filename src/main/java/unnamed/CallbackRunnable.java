/*
 * Wraps an owner and a result so that running it on any thread hands both to CallbackHost.deliver.
 */
package unnamed;

final
class CallbackRunnable implements Runnable {
    final CallbackHost owner;
    final ResultHolder result;

    CallbackRunnable(CallbackHost owner, ResultHolder result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public final void run() {
        CallbackHost.deliver(owner, result);
    }
}
