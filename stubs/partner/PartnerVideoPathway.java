package partner;

import android.os.Parcel;
import android.os.RemoteException;

import app.pathway.VideoPathwayCallback;
import app.pathway.VideoPathwayService;

import com.vivo.videopathway.RequestResultBean;
import com.vivo.videopathway.data.VideoDataBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a partner video app's video-pathway service (another app, bound with the action
 * com.vivo.videopathway.VIDEO_PATHWAY_SERVICE): it answers the authorised, logged-in and young
 * states a run gives it and, when the widget registers its callback, sends the cards the run
 * gives it. A run registers its binder for the partner's package with Robolectric's
 * ShadowApplication.setComponentNameAndServiceForBindServiceForIntent.
 */
public class PartnerVideoPathway extends VideoPathwayService.Stub {
    public static final String ACTION = "com.vivo.videopathway.VIDEO_PATHWAY_SERVICE";
    private final String packageName;
    private final boolean authorized;
    private final boolean login;
    private final boolean young;
    private final List<RequestResultBean> cards;

    public PartnerVideoPathway(String packageName, boolean authorized, boolean login, boolean young, List<RequestResultBean> cards) {
        this.packageName = packageName;
        this.authorized = authorized;
        this.login = login;
        this.young = young;
        this.cards = cards;
    }

    /**
     * One card as the partner app sends it: its type (1-4) and video (id, cover, title, author,
     * deep link, URL, update time), parcelled as a VideoDataBean.
     */
    public static RequestResultBean card(int type, String videoId, String coverUrl, String title, String author,
                                         String deepLink, String videoUrl, long updateTime) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeInt(0);
            parcel.writeString(null);
            parcel.writeInt(type);
            parcel.writeString(VideoDataBean.class.getName());
            parcel.writeString(videoId);
            parcel.writeString(coverUrl);
            parcel.writeString(title);
            parcel.writeString(author);
            parcel.writeString(deepLink);
            parcel.writeString(videoUrl);
            parcel.writeLong(updateTime);
            parcel.setDataPosition(0);
            return RequestResultBean.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Override
    public boolean isAuthorized() {
        return authorized;
    }

    @Override
    public boolean isLogin() {
        return login;
    }

    @Override
    public boolean isYoung() {
        return young;
    }

    @Override
    public void registerCallback(VideoPathwayCallback callback) throws RemoteException {
        if (callback != null && authorized && login) {
            callback.onResult(packageName, new ArrayList<>(cards));
        }
    }
}
