/*
 * Shows a dialog listing the user's purchased subscriptions, each with a title, description,
 * active check box, date and auto-renew text. refreshData runs a two-stage billing query: product
 * details first, then purchases. Each purchase is wrapped in a PurchasedSubscription and given the
 * title and description of the product whose id matches its first product. Results go into the
 * shared productDetails, purchases and connectionState fields, and a runnable posted to the UI
 * thread then refreshes the connecting banner and the adapter. The banner views exist only once
 * the dialog is shown, so onShow binds them and replays whatever connectionState has already been
 * stored.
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
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.velrinex.mobiletopographergis.MainActivity;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import java.util.ArrayList;

import org.json.JSONException;

import unnamed.BillingHelper;
import unnamed.PurchasedSubscription;

public class DisplaySubscriptionsDialogFragment
  extends AppCompatDialogFragment
  implements DialogInterface.OnShowListener
{
  private static final String TAG = "DisplaySubscriptionsDialogFragment";
  
  /**
   * Kept so onShow can look up the inflated views, and so updateConnectionState can tell whether a
   * dialog exists yet.
   */
  private AlertDialog dialog;
  /**
   * Final and refilled in place, so the matching loop in onPurchasesFetched always reads the
   * details from the first query stage.
   */
  private final ArrayList<ProductDetails> productDetails = new ArrayList<>();
  /**
   * Backing data for the adapter: getCount and bindView read this list directly, so it is cleared
   * and refilled rather than replaced.
   */
  private ArrayList<PurchasedSubscription> purchases = new ArrayList<>();
  
  private Parcelable savedState = null;
  
  private SubscriptionAdapter adapter;
  private Boolean loaded = Boolean.FALSE;
  
  private LinearLayout connectingLayout;
  private ProgressBar connectingProgress;
  private TextView connectingText;
  // Connection state: 1 = connecting, 0 = idle, -1 = error
  private int connectionState = 1;
  
  public interface SubscriptionCallback
  {
  
  }
  
  @Override
  public void onAttach(Context activity)
  {
    super.onAttach(activity);
  }
  
  @Override
  public void onDetach()
  {
    super.onDetach();
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    // Runs before the adapter and dialog exist; refreshAdapter skips a null adapter and
    // updateConnectionState skips missing views, so results that arrive early are only stored in
    // the fields until onShow.
    refreshData();
    
    adapter = new SubscriptionAdapter(getActivity());
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setIcon(R.drawable.subscriptions_color);
    builder.setTitle(R.string.subscriptions);
    // Set by resource id, so its children can only be found after the dialog is shown, which is
    // why the lookups live in onShow.
    builder.setView(R.layout.available_subscriptions);
    // The empty listener still gives the dialog an OK button, which dismisses it as AlertDialog
    // buttons do.
    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
      }
    });
    
    dialog = builder.create();
    
    dialog.setOnShowListener(this);
    return dialog;
  }
  
  @Override
  public void onShow(DialogInterface dialogInterface)
  {
    connectingLayout = dialog.findViewById(R.id.availablesubscriptions_LLconnecting);
    connectingProgress = dialog.findViewById(R.id.availablesubscriptions_PBconnecting);
    connectingText = dialog.findViewById(R.id.availablesubscriptions_TVconnecting);
    
    ((ListView)dialog.findViewById(R.id.availablesubscriptions_LV_subscritpions)).setAdapter(adapter);
    ((ListView)dialog.findViewById(R.id.availablesubscriptions_LV_subscritpions)).setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
      }
    });
    
    // Replays the state reached while the views were absent; for example, if purchases were
    // already fetched (state 0), the banner is hidden right away.
    updateConnectionState(connectionState);
  }
  
  private void refreshAdapter()
  {
    if (adapter != null)
      adapter.notifyDataSetChanged();
  }
  
  public void refreshData()
  {
    // Reset to connecting on every call, so the spinner stays visible until one of the callbacks
    // sets 0 or -1.
    connectionState = 1;
    updateConnectionState(connectionState);
    // Built from two string resources and handed to every PurchasedSubscription constructor below.
    final String productIds = MyApplication.getAppContext().getString(R.string.subs1) +
                              MyApplication.getAppContext().getString(R.string.subs2);
    BillingHelper.queryProductDetails(((MainActivity)getActivity()).getBillingClient2(), new BillingHelper.ProductDetailsListener()
    {
      @Override
      public void onProductDetailsLoaded(ArrayList<ProductDetails> productDetails)
      {
        // The callback parameter shadows the field, hence the qualified this to reach the
        // fragment's list.
        if(DisplaySubscriptionsDialogFragment.this.productDetails != null)
        {
          DisplaySubscriptionsDialogFragment.this.productDetails.clear();
          if(productDetails != null)
            DisplaySubscriptionsDialogFragment.this.productDetails.addAll(productDetails);
          
          // Purchases are queried only while the fragment is attached; otherwise connectionState
          // stays at 1.
          if(getActivity() != null)
          {
            BillingHelper.queryPurchasedSubscriptions(((MainActivity)getActivity()).getBillingClient2(), new BillingHelper.PurchasesListener()
            {
              @Override
              public void onError(int result)
              {
                // Set before posting, so the UI runnable reads the error state when it runs.
                connectionState = -1;
                Log.e("MobileTopographerGIS", TAG + ".refreshData() Billing.PurchasedSubscriptionsListener" +
                                                                 "().OnGetPurchasedSubscriptionsFailed(): " + "result=" +
                                                                 BillingHelper.responseCodeToString(result));
                ((MainActivity)getActivity()).runOnUiThread(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    updateConnectionState(connectionState);
                    refreshAdapter();
                  }
                });
                
              }

              @Override
              public void onPurchasesFetched(ArrayList purchases)
              {
                connectionState = 0;
                if(DisplaySubscriptionsDialogFragment.this.purchases != null)
                {
                  DisplaySubscriptionsDialogFragment.this.purchases.clear();
                  if (purchases != null)
                  {
                    // The listener delivers a raw list, and its elements are cast to Purchase
                    // here.
                    for (Purchase purchase : (ArrayList<Purchase>)purchases)
                    {
                      try
                      {
                        // If the constructor throws JSONException, that purchase is logged and
                        // skipped, while the remaining purchases are still added.
                        PurchasedSubscription subscription = new PurchasedSubscription(purchase, productIds);
                        DisplaySubscriptionsDialogFragment.this.purchases.add(subscription);
                        // Compares only the purchase's first product id; the first matching detail
                        // wins, and without a match the title and description stay as the
                        // constructor left them.
                        for(ProductDetails productDetail : DisplaySubscriptionsDialogFragment.this.productDetails)
                          if(productDetail.getProductId().equals(purchase.getProducts().get(0)))
                          {
                            subscription.setTitle(productDetail.getTitle());
                            subscription.setDescription(productDetail.getDescription());
                            break;
                          }
                      }
                      catch(JSONException e)
                      {
                        Log.e("MobileTopographerGIS", TAG + ".refreshData(): " +
                                                      "OnPurchasedSubscriptionsFetched(): " + e.getMessage());
                      }
                    }
                  }
                }
                ((MainActivity)getActivity()).runOnUiThread(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    updateConnectionState(connectionState);
                    refreshAdapter();
                  }
                });
              }
            });
          }
        }
      }
      
      @Override
      public void onError()
      {
        connectionState = -1;
        ((MainActivity)getActivity()).runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            updateConnectionState(connectionState);
            refreshAdapter();
          }
        });
        Log.e("MobileTopographerGIS", TAG + ".refreshData() Error getting product details!");
      }
    });
  }
  
  private void updateConnectionState(int state)
  {
    // Does nothing until onShow has bound all three banner views.
    if(dialog != null && connectingLayout != null &&
       connectingProgress != null && connectingText != null)
    {
      // State 1 shows the banner with spinner and connecting text, -1 shows it without spinner and
      // with the error text, and 0 hides it (its text is set to connecting but is not visible).
      connectingLayout.setVisibility((state == 1 ||
                                      state == -1) ? View.VISIBLE :
                                     View.GONE);
      connectingProgress.setVisibility((state == 1) ? View.VISIBLE :
                                       View.GONE);
      connectingText.setText((state == 1 || state == 0) ?
                             R.string.connecting : R.string.errorconnectingplayservices);
    }
  }
  
  /**
   * Its own ArrayAdapter item store is never filled; getCount and bindView go straight to the
   * fragment's purchases list.
   */
  private class SubscriptionAdapter
    extends ArrayAdapter
  {
    
    private final LayoutInflater inflater;
    
    public SubscriptionAdapter(Context context)
    {
      super(context, R.layout.purchased_subscriptions_list_item);
      inflater = LayoutInflater.from(context);
    }
    
    private View createView(View view, ViewGroup parent)
    {
      // The incoming view argument is ignored and a new row is always inflated.
      view = inflater.inflate(R.layout.purchased_subscriptions_list_item, parent, false);
      ViewHolder holder = new ViewHolder();
      holder.title = view.findViewById(R.id.psli_TV_title);
      holder.subtitle = view.findViewById(R.id.psli_TV_subtitle);
      holder.activeBox = view.findViewById(R.id.psli_CB_active);
      holder.date = view.findViewById(R.id.psli_TV_date);
      holder.renewing = view.findViewById(R.id.psli_TV_renewing);
      // The holder is stored on the row so recycled rows in bindView skip the findViewById
      // lookups.
      view.setTag(holder);
      return view;
    }
    
    private View bindView(View view, int position)
    {
      ViewHolder holder = (ViewHolder)view.getTag();
      
      // Every field is rewritten on each bind, because a recycled row still shows the previous
      // purchase's values.
      holder.title.setText(purchases.get(position).getTitle());
      holder.subtitle.setText(purchases.get(position).getDescription());
      // A marquee scrolls only on a single-line TextView that is selected, so all four settings
      // are needed; it repeats five times.
      holder.subtitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
      holder.subtitle.setSingleLine(true);
      holder.subtitle.setMarqueeRepeatLimit(5);
      holder.subtitle.setSelected(true);
      // Checked only when the stored purchase state equals 1, and unchecked for any other value.
      holder.activeBox.setChecked(purchases.get(position).getPurchaseState() == 1);
      holder.date.setText(purchases.get(position).getDate());
      // getText resolves the string through the enclosing fragment, choosing between the two
      // renewal labels.
      holder.renewing.setText(getText(purchases.get(position).isAutoRenewing()?R.string.auto_renewing:R.string.not_auto_renewing));
      holder.position = position;
      
      return view;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      View view;
      // Inflates a row only when the ListView has none to recycle; otherwise it reuses convertView
      // and its tagged holder.
      if(convertView == null)
        view = createView(convertView, parent);
      else
        view = convertView;
      
      return bindView(view, position);
    }
    
    @Override
    public int getCount()
    {
      // The count comes from the fragment's list, so notifyDataSetChanged after a refill makes the
      // ListView read the new size.
      return purchases.size();
    }
    
    class ViewHolder
    {
      
      int position;
      
      TextView title;
      TextView subtitle;
      CheckBox activeBox;
      TextView date;
      TextView renewing;
    }
    
  }
  
}
