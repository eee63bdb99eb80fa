package mvp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the screens built as view, model and presenter: it lays out the screen, attaches the
 * presenter to this view and the model, and detaches it when the screen is destroyed.
 */
public abstract class BaseActivity<V, M, P extends BasePresenter<V, M>> extends AppCompatActivity {
    protected P mPresenter;

    protected abstract M createModel();

    protected abstract P createPresenter();

    protected abstract int getLayoutId();

    protected abstract void initViews();

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initViews();
        mPresenter = createPresenter();
        mPresenter.attach((V) this, createModel());
        mPresenter.onAttachedUpdate();
    }

    @Override
    protected void onDestroy() {
        if (mPresenter != null) {
            mPresenter.detach();
        }
        super.onDestroy();
    }
}
