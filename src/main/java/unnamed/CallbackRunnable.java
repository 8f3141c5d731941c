package unnamed;

final
class CallbackRunnable implements Runnable {
    final CallbackHost owner;
    final ResultHolder result;

    CallbackRunnable(CallbackHost callbackhost, ResultHolder resultholder) {
        owner = callbackhost;
        result = resultholder;
    }

    @Override
    public final void run() {
        CallbackHost.deliver(owner, result);
    }
}
