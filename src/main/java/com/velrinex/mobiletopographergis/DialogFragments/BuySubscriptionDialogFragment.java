/*
 * Shows a dialog that cannot be cancelled. It lists the subscription products fetched through
 * BillingHelper and starts a purchase when the user taps a row or the positive button. onCreate
 * registers a network listener and requests the product details. The callback fills the shared
 * products list and posts the view updates to the UI thread. onShow runs after onCreateDialog has
 * built the dialog, and it looks up the status views and binds the list, so updateConnectionView
 * does nothing until then. onShow then applies the stored connectionState, which is also kept
 * across recreation through the saved bundle.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.android.billingclient.api.ProductDetails;
import com.velrinex.mobiletopographergis.MainActivity;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import java.util.ArrayList;

import unnamed.BillingHelper;
import unnamed.MapUtils;
import unnamed.LocationMonitor;

public class BuySubscriptionDialogFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener{

    public static final String TAG = BuySubscriptionDialogFragment.class.getSimpleName(); // log tag

    /**
     * Lets the host learn that the user pressed the negative button. It is picked up in onAttach
     * only when the host implements it.
     */
    public interface CancelCallback{
        void onBuySubscriptionCancelled();
    }

    public CancelCallback cancelCallback;

    /**
     * Built in onCreateDialog. The refresh methods check it for null because the billing callback
     * can arrive before it exists.
     */
    public AlertDialog dialog;
    /**
     * These status views are assigned only in onShow and stay null until the dialog is shown.
     */
    public LinearLayout connectingLayout;
    public ProgressBar connectingProgress;
    public TextView connectingText;

    public ProductAdapter adapter;
    /**
     * Shared by the billing callback, the adapter and both click handlers. The adapter takes its
     * row count from this list's size.
     */
    public ArrayList<ProductDetails> products = new ArrayList<>();
    /**
     * Restored from the "stateOfList" key in onCreate and written back under the same key in
     * onSaveInstanceState.
     */
    public Parcelable listState = null;

    // 1 = connecting, 0 = products loaded, -1 = error
    public int connectionState = 1;


    /**
     * Set when a list row is tapped, just before that product's purchase starts.
     */
    public ProductDetails selectedProduct;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cancel callback is only set when the host implements it, and it is cleared again in
        // onDetach. So every use must check for null first.
        if(context instanceof CancelCallback)
            cancelCallback = (CancelCallback) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Back presses and outside touches do not dismiss the dialog, so cancelling goes through
        // the negative button and reaches the callback.
        setCancelable(false);

        // With no monitor, no listener is registered and no offline toast is shown.
        if(MyApplication.locationMonitor != null){
            MyApplication.locationMonitor.addListener(networkListener);
            if(!MyApplication.locationMonitor.isConnected()){
                MapUtils.showToastText(getContext(), R.drawable.warning, getString(R.string.activatenetwork), Toast.LENGTH_LONG);
            }
        }

        // Without a saved state, connectionState stays 1 (connecting). A restored state is shown
        // by onShow.
        if(savedInstanceState != null) {
            connectionState = savedInstanceState.getInt("connectionState", 1);
            listState = savedInstanceState.getParcelable("stateOfList");
        }

        // A new query runs on every creation, including after recreation. The cast requires the
        // host to be MainActivity.
        BillingHelper.queryProductDetails(((MainActivity) getActivity()).getBillingClient2(), productDetailsCallback);

        adapter = new ProductAdapter(getActivity());

    }

    @Override
    public void onDetach() {
        super.onDetach();
        cancelCallback = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the addListener in onCreate, so the monitor stops calling into this fragment.
        if(MyApplication.locationMonitor != null)
            MyApplication.locationMonitor.removeListener(networkListener);
    }

    public final BillingHelper.ProductDetailsListener productDetailsCallback = new BillingHelper.ProductDetailsListener() {
        @Override
        public void onProductDetailsLoaded(ArrayList<ProductDetails> productDetailsArrayList) {
            // A null or empty result counts as an error (-1), so the status text switches to the
            // error message.
            if(productDetailsArrayList == null || productDetailsArrayList.size() == 0){
                connectionState = -1;
            }
            else {
                connectionState = 0;
            }
            // Clearing first replaces the rows instead of appending, so a repeat query after
            // reconnection does not duplicate products.
            products.clear();
            products.addAll(productDetailsArrayList);
            ((MainActivity) getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateConnectionView(connectionState);
                    refreshProducts();
                }
            });
        }

        @Override
        public void onError() {
            Log.e("MobileTopographerGIS", TAG + ".onCreate() Error getting productDetails!");
            // On error the products list is left as it was, so earlier rows and the positive
            // button's state remain.
            connectionState = -1;
            ((MainActivity) getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateConnectionView(connectionState);
                }
            });
        }
    };


    public final void startPurchase(ProductDetails productToBuy){

        // The checks run in order and the first failure only logs. launchPurchase is reached only
        // when the activity, the billing client, the product and its id are all non-null.
        if(getActivity() == null){
            Log.e("MobileTopographerGIS", TAG + ".buySubscription(): getActivity() == null");
        }
        else if(!(getActivity() instanceof MainActivity)){
            Log.e("MobileTopographerGIS", TAG + ".buySubscription(): getActivity() NOT instanceof MainActivity");
        }
        else if(((MainActivity) getActivity()).getBillingClient2() == null){
            Log.e("MobileTopographerGIS", TAG + ".buySubscription(): ((MainActivity) getActivity()).getBillingClient() == null");
        }
        else if(productToBuy == null){
            Log.e("MobileTopographerGIS", TAG + ".buySubscription(): productToBuy == null");
        }
        else if(productToBuy.getProductId() == null){
            Log.e("MobileTopographerGIS", TAG + ".buySubscription(): productToBuy.getSkuDetails() == null");
        }
        else
            BillingHelper.launchPurchase(getActivity(), ((MainActivity) getActivity()).getBillingClient2(), productToBuy);
    }

    /**
     * When connectivity returns, the details are queried again, so a dialog opened offline fills
     * itself in later. While offline it only warns.
     */
    public final LocationMonitor.Listener networkListener = new LocationMonitor.Listener() {

        @Override
        public void onNetworkChanged(boolean isConnected) {
            if(!isConnected){
                MapUtils.showToastText(getContext(), R.drawable.warning, getString(R.string.activatenetwork), Toast.LENGTH_LONG);
            }
            else {
                BillingHelper.queryProductDetails(((MainActivity) getActivity()).getBillingClient2(), productDetailsCallback);

            }
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.buy_color);
        builder.setTitle(R.string.buysubscription);
        builder.setView(R.layout.available_subscriptions);
        builder.setPositiveButton(R.string.buysubscription, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i_dialogid) {
                    // Buys the first product, whatever row was selected. The button is enabled
                    // only while products is non-empty.
                    startPurchase(products.get(0));
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i_dialogid) {
                // Notifies the host only while it is attached. The AlertDialog then closes itself.
                if(cancelCallback != null)
                    cancelCallback.onBuySubscriptionCancelled();
            }
        });
        dialog = builder.create();
        // Views inflated from the layout passed to setView can only be looked up once the dialog
        // is shown, so onShow does that work.
        dialog.setOnShowListener(this);
        return dialog;
    }

    /**
     * The ArrayAdapter's own storage is never filled. getCount and bindView read the fragment's
     * products list instead.
     */
    public class ProductAdapter extends ArrayAdapter {

        public final String logTag = ProductAdapter.class.getSimpleName();
        public final LayoutInflater inflater;

        public ProductAdapter(Context context) {
            super(context, R.layout.available_products_list_item);
            inflater = LayoutInflater.from(context);
        }

        /**
         * Stored in the row's tag so that recycled rows skip the findViewById lookups.
         */
        public class ProductViewHolder{
            public int position;
            public TextView titleView;
            public TextView subtitleView;
            public TextView priceView;
        }

        public final View bindView(View view, int position){
            // Requires a view made by createView, since the holder is read back from its tag.
            ProductViewHolder viewHolder = (ProductViewHolder) view.getTag();

            viewHolder.titleView.setText(products.get(position).getTitle());
            viewHolder.subtitleView.setText(products.get(position).getDescription());
            // The marquee only scrolls when the view is single-line and selected. The repeat limit
            // of 5 stops it after five passes.
            viewHolder.subtitleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            viewHolder.subtitleView.setSingleLine(true);
            viewHolder.subtitleView.setMarqueeRepeatLimit(5);
            viewHolder.subtitleView.setSelected(true);
            // Get the price
            String price = products.get(position).getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
            viewHolder.priceView.setText(price);

            viewHolder.position = position;
            return view;
        }

        public final View createView(View view, ViewGroup viewGroup) {
            // Create the view
            view = inflater.inflate(R.layout.available_products_list_item, viewGroup, false);

            // Create the ViewHolder
            ProductViewHolder viewHolder = new ProductViewHolder();

            viewHolder.titleView = view.findViewById(R.id.asli_TV_title);
            viewHolder.subtitleView = view.findViewById(R.id.asli_TV_subtitle);
            viewHolder.priceView = view.findViewById(R.id.asli_TV_price);

            view.setTag(viewHolder);

            return view;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // A recycled row already carries its holder and is only rebound.
            if(view == null)
                view = createView(view, viewGroup);
            return bindView(view, i);
        }

        @Override
        public int getCount() {
            return products.size();
        }
    }

    public final void refreshProducts(){
        // Redraws the rows from products and enables the positive button only when there is
        // something to buy.
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
        if(dialog != null)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!products.isEmpty());
    }

    public final void updateConnectionView(int connectionState){
        // Skips the update until onShow has found all three status views.
        if(dialog != null && connectingLayout != null && connectingProgress != null && connectingText != null){
            // State 1 shows the layout with the spinner and "connecting". State 0 hides the
            // layout. State -1 shows the layout with the error text and no spinner.
            connectingLayout.setVisibility(connectionState == 1 || connectionState == -1 ? View.VISIBLE : View.GONE);
            connectingProgress.setVisibility(connectionState == 1 ? View.VISIBLE : View.GONE);
            connectingText.setText(connectionState == 1 || connectionState == 0 ? R.string.connecting : R.string.errorconnectingplayservices);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        // The keys match the ones read in onCreate, and 1 is the default there.
        savedInstanceState.putInt("connectionState", connectionState);
        savedInstanceState.putParcelable("stateOfList", listState);
    }

    @Override
    public void onShow(DialogInterface dialogIn){
        connectingLayout = dialog.findViewById(R.id.availablesubscriptions_LLconnecting);
        connectingProgress = dialog.findViewById(R.id.availablesubscriptions_PBconnecting);
        connectingText = dialog.findViewById(R.id.availablesubscriptions_TVconnecting);

        // The list is bound here rather than in onCreateDialog because the layout's views only
        // exist once the dialog is shown.
        ListView listView = dialog.findViewById(R.id.availablesubscriptions_LV_subscritpions);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row position is used directly as an index into products, because getCount
                // reports exactly its size.
                selectedProduct = products.get(i);
                startPurchase(selectedProduct);
            }
        });

        ((TextView) dialog.findViewById(R.id.availablesubscriptions_TV_help)).setText(R.string.subscription_explaination);

        updateConnectionView(connectionState);
        // Applies the same rule as refreshProducts, which covers products that loaded before the
        // dialog was shown.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!products.isEmpty());
    }
}
