package image;

import reactive.Observer;
import subscription.Subscription;

public abstract class BaseSubscriber<T> implements Observer<T> {

    private Subscription subscription;

    // An error ends the subscription the same way completion does.
    @Override
    public void onError(Throwable e) {
        onCompleted();
    }

    @Override
    public void onSubscribe(Subscription s) {
        subscription = s;
    }

    /**
     * onSubscribe() must run first, or subscription is null here. Unsubscribes at most once.
     */
    @Override
    public void onCompleted() {
        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    @Override
    public void onNext(T t) {
        handleValue(t);
    }

    protected abstract void handleValue(T t);
}
