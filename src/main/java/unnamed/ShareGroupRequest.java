/*
 * API request that stops sharing an annotation group identified by its uuid, then mirrors the
 * change into the local database and app events.
 */
package unnamed;

import com.softproduct.mylbw.api.impl.dto.BaseResponse;
import com.softproduct.mylbw.api.impl.dto.GroupUuidDto;
import com.softproduct.mylbw.model.Group;

public class ShareGroupRequest extends ApiRequest<BaseResponse> {
    private final String groupUuid;
    private final Database api;
    private Group group;

    public ShareGroupRequest(ConnectionProvider connectionProvider, String groupUuid) {
        super(connectionProvider);
        setRequestType(ApiCalls.Type.STOP_SHARE_GROUP);
        this.groupUuid = groupUuid;
        this.api = connectionProvider.getApi();
    }

    /**
     * Authenticated call to annotations/groups with action stopShare and a body that carries only
     * the group uuid.
     */
    @Override
    protected void buildRequest(RequestBuilder builder) {
        responseType = BaseResponse.class;
        setAuthToken(getSession().getToken());
        builder.setPath("annotations/groups");
        builder.setAction("stopShare");
        GroupUuidDto dto = new GroupUuidDto();
        dto.setUuid(groupUuid);
        builder.setBody(dto);
    }

    /**
     * onSuccess works on the group loaded here, so this lookup must run before it.
     */
    @Override
    protected void loadGroup() {
        group = api.findGroup(groupUuid);
    }

    /**
     * Clears the shared state in memory, writes back only the is_shared and share_name columns,
     * then announces the change.
     */
    @Override
    protected void onSuccess(BaseResponse resource) {
        group.setShared(false);
        group.setShareName(null);
        api.saveFields(group, "is_shared", "share_name");
        getApp().getEvents().notifyGroupChanged(groupUuid);
    }

    /**
     * Base error handling runs only when shouldHandleError allows, but the error event is sent in
     * every case.
     */
    @Override
    protected void onError(ErrorInfo errorInfo) {
        if (shouldHandleError(errorInfo)) {
            super.onError(errorInfo);
        }
        getApp().getEvents().notifyError(groupUuid, errorInfo);
    }
}
