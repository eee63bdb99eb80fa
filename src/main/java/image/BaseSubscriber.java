/*
 * Observer base that hands each value to handleValue and, on completion or error, disposes the
 * subscription saved in onSubscribe, so subclasses implement only handleValue.
 */
package image;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

public abstract class BaseSubscriber<T> implements Observer<T> {

    private Disposable subscription;

    // An error ends the subscription the same way completion does.
    @Override
    public void onError(Throwable e) {
        onComplete();
    }

    @Override
    public void onSubscribe(Disposable s) {
        subscription = s;
    }

    @Override
    public void onComplete() {
        // Expects onSubscribe to have stored the subscription first; an already disposed
        // subscription is not disposed again.
        if (!subscription.isDisposed()) {
            subscription.dispose();
        }
    }

    @Override
    public void onNext(T t) {
        handleValue(t);
    }

    protected abstract void handleValue(T t);
}
