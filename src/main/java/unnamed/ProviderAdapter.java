/*
 * Builds the login-button grid from the names in order. setProviders flattens those names into two
 * parallel lists, nets and itemProviders, with one entry per button. An OPEN_ID name expands into
 * one button per reader provider, and every other name gives a single button. Binding reads both
 * lists at the same position. A tap goes to onClick when the button has a provider, and to
 * onSocialLoginRequested otherwise. setEnabled dims and disables all buttons together.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.softproduct.mylbw.api.impl.dto.SocialNet;
import com.softproduct.mylbw.model.ReaderProvider;

import de.welralia.lookup.ui.fragment.reader.AccountsReaderFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The login buttons, in the order given by names of SocialNet: a button per social network, and
 * at OPEN_ID a button per reader provider. A provider is known by its name.
 */
public class ProviderAdapter extends RecyclerView.Adapter<ProviderAdapter.ViewHolder> {

    public interface Listener {
        void onSocialLoginRequested(SocialNet socialNet);

        void onClick(ReaderProvider provider);
    }

    private final AccountsReaderFragment.SocialIconResolver iconResolver;
    /**
     * Each entry must be the exact name of a SocialNet constant: setProviders passes it to
     * SocialNet.valueOf, which throws IllegalArgumentException otherwise.
     */
    private final List<String> order;
    private final Listener listener;
    private List<ReaderProvider> providers;
    /** Each button: its network, and for OPEN_ID its provider. */
    private final List<SocialNet> nets = new ArrayList<>();
    /**
     * Parallel to nets: same size, same positions, and null at every button that is not OPEN_ID.
     */
    private final List<ReaderProvider> itemProviders = new ArrayList<>();
    private boolean enabled = true;

    public ProviderAdapter(AccountsReaderFragment.SocialIconResolver iconResolver, List<String> order,
            List<ReaderProvider> providers, Listener listener) {
        this.iconResolver = iconResolver;
        this.order = order;
        this.listener = listener;
        setProviders(providers);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyDataSetChanged();
    }

    public void setProviders(List<ReaderProvider> providers) {
        this.providers = providers;
        nets.clear();
        itemProviders.clear();
        // Example: order [A, OPEN_ID, B] with providers p1 and p2 gives four buttons: A/null,
        // OPEN_ID/p1, OPEN_ID/p2, B/null. With an empty provider list, OPEN_ID adds no button.
        for (String name : order) {
            SocialNet net = SocialNet.valueOf(name);
            if (net == SocialNet.OPEN_ID) {
                for (ReaderProvider provider : providers) {
                    nets.add(net);
                    itemProviders.add(provider);
                }
            } else {
                nets.add(net);
                itemProviders.add(null);
            }
        }
        notifyDataSetChanged();
    }

    /** Redraws the provider's button, e.g. once its icon is downloaded. */
    public void updateProvider(String providerId) {
        ReaderProvider provider = findProvider(providerId);
        if (provider != null) {
            // indexOf gives the position of the first button that holds this provider in the
            // flattened list.
            notifyItemChanged(itemProviders.indexOf(provider));
        }
    }

    /** The provider with this name, or null. */
    public ReaderProvider findProvider(String providerId) {
        for (ReaderProvider provider : providers) {
            // Exact, case-sensitive match on the name; when names repeat, the first provider wins.
            if (provider.getName().equals(providerId)) {
                return provider;
            }
        }
        return null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // No layout params here: the grid's layout manager gives its own.
        ImageView button = new ImageView(parent.getContext());
        // 12 dp in pixels, for example 24 px at density 2.0. The cast truncates, so at density
        // 1.33 the result is 15.96, which becomes 15.
        int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);
        button.setPadding(padding, padding, padding, padding);
        return new ViewHolder(button);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SocialNet net = nets.get(position);
        ReaderProvider provider = itemProviders.get(position);
        ImageView button = (ImageView) holder.itemView;
        // The icon resolver gets a null provider for every plain network button.
        button.setImageDrawable(iconResolver.resolveIcon(net, provider));
        button.setEnabled(enabled);
        // A disabled button is drawn at half opacity, and an Android view that is not enabled does
        // not run its click listener on a tap.
        button.setAlpha(enabled ? 1f : .5f);
        // The listener is set again on every bind because holders are reused. The lambda captures
        // this position's net and provider.
        button.setOnClickListener(v -> {
            if (provider != null) {
                listener.onClick(provider);
            } else {
                listener.onSocialLoginRequested(net);
            }
        });
    }

    @Override
    public int getItemCount() {
        return nets.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
