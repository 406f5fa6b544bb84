/*
 * Shows the pictures of one product in a swipeable pager with dot indicators, as a platform
 * Fragment placed over its activity. newInstance puts the product code into the arguments,
 * onCreate reads it back into codeUrl, and onViewCreated, once the pager, dots and back image are
 * bound, calls getPictures. That posts a get_product_images request through RetrofitProvider and,
 * on a successful response with status 1, hands the product_images array to showPictures, which
 * builds the adapter and links the dots to the pager. Both the Back key and the back image remove
 * the fragment through the fragment manager.
 */
package app.lorvetra.melker.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import app.lorvetra.melker.R;
import app.lorvetra.melker.adapter.ProductPicturesAdapter;
import app.lorvetra.melker.connection.retrofit.RetrofitProvider;
import app.lorvetra.melker.models.ResponseModel;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;

import java.util.HashMap;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class ProductPictureFragment extends Fragment {

    /**
     * Bound in onCreateView from the inflated layout; showPictures writes to viewPager and
     * tabLayout, so it must not run before that.
     */
    ViewPager viewPager;
    TabLayout tabLayout;
    ImageView imageBack;

    // Argument key for the product code
    private static final String CODE_URL = "CODE_URL";

    private String codeUrl;

    public ProductPictureFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param codeUrl the product code.
     * @return A new instance of fragment ProductPictureFragment.
     */
    public static ProductPictureFragment newInstance(String codeUrl) {
        // Keeping the code in the arguments bundle rather than a field lets the framework hand it
        // back when it recreates the fragment through the empty constructor.
        ProductPictureFragment fragment = new ProductPictureFragment();
        Bundle args = new Bundle();
        args.putString(CODE_URL, codeUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // codeUrl stays null when the fragment was made without arguments, and getPictures
            // then sends a null product_code.
            codeUrl = getArguments().getString(CODE_URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pruduct_picture, container, false);

        viewPager = view.findViewById(R.id.viewPager);
        tabLayout = view.findViewById(R.id.tabDots);
        imageBack = view.findViewById(R.id.image_back);

        // The root view must be focusable and hold focus to receive key events, or the listener
        // below would never see Back.
        view.setFocusableInTouchMode(true);
        view.requestFocus();

        view.setOnKeyListener((v, keyCode, event) -> {

            // Back removes this fragment. Returning true consumes the key, so the host activity
            // does not also handle it. The listener fires for both key down and key up; down removes.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                Log.i("test-fragment", "onCreateView: backPressed");
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    getFragmentManager().beginTransaction().remove(this).commit();
                return true;
            }
            return false;
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs here, after onCreateView has bound the views, because a successful response ends in
        // showPictures writing to viewPager and tabLayout.
        getPictures();
        // Same removal as the Back key, for the on-screen back image.
        imageBack.setOnClickListener(v -> getFragmentManager().beginTransaction().remove(this).commit());
    }

    @JavascriptInterface
    public void getPictures() {
        HashMap<String, String> requestBody = new HashMap<>();
        requestBody.put("request", "get_product_images");
        requestBody.put("product_code", codeUrl);
        Log.i("test-picture", "getPictures: code: " + codeUrl);

        RetrofitProvider.getApi().post(requestBody).enqueue(new Callback<ResponseModel>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ResponseModel> call, Response<ResponseModel> response) {
                Log.i("test-picture", "getPictures: onResponse: response: " + response.toString());

                // Error responses carry no body
                Log.i("test-picture", "getPictures: onResponse: body: " + response.body());
                // Three outcomes: success with status 1 shows the pictures, a non-success HTTP
                // code is only logged, and a success whose status is not 1 is only logged. The
                // last branch is reached only after isSuccessful() was true, so its body check
                // looks at the same body tested here.
                if (response.isSuccessful() && Objects.requireNonNull(response.body()).getStatus() == 1) {
                    Log.i("test-picture", "getPictures: onResponse: jsonResponse: " + response.body().getResponse());
                    // Expects the payload to be a JSON object holding a product_images array,
                    // which goes unchanged to showPictures.
                    JsonArray listProductPicture = response.body().getResponse().getAsJsonObject().get("product_images").getAsJsonArray();
                    showPictures(listProductPicture);
                } else if (!response.isSuccessful()) {
                    Log.i("test-picture", "getPictures: onResponse: responseCode: " + response.code());
                } else if (Objects.requireNonNull(response.body()).getStatus() != 1) {
                    Log.i("test-picture", "getPictures: onResponse: status !=1");
                }
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ResponseModel> call, Throwable t) {
                Log.i("test-picture", "getPictures: onFailure: " + t.getMessage());
                // Closed before the answer came: there is no screen left to tell.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "خطا در ارتباط با سرور", Toast.LENGTH_LONG).show();
            }
        });
    }

    @JavascriptInterface
    public void showPictures(JsonArray listProductPicture) {
        ProductPicturesAdapter picturesAdapter = new ProductPicturesAdapter(getActivity(), listProductPicture);
        viewPager.setAdapter(picturesAdapter);
        // The true flag keeps the tabs in step with the adapter, so there is one dot per page even
        // if the adapter's data changes.
        tabLayout.setupWithViewPager(viewPager, true);
    }
}
