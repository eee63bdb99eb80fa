package mvp;

/**
 * Base of the screen presenters: holds the view and the model it was attached to.
 */
public abstract class BasePresenter<V, M> {
    private V view;
    private M model;

    public void attach(V view, M model) {
        this.view = view;
        this.model = model;
    }

    public void detach() {
        view = null;
        model = null;
    }

    public boolean isAttached() {
        return view != null;
    }

    /** Null once the view has been detached. */
    public V getView() {
        return view;
    }

    public M getModel() {
        return model;
    }

    /** Called once the view is attached and its views exist, to show the model's state. */
    public void onAttachedUpdate() {
    }
}
