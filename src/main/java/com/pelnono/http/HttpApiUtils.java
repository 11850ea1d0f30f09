/*
 * Each public method starts one ApiManager request, most of them keyed by the device uuid from
 * PersistentManager, and blocks the calling thread in await until the bolts Task ends. On a
 * successful reply, the fetch actions copy the reply's data into the caller's list, while the add
 * and delete actions leave the list untouched. result then turns the same reply into the
 * two-element array, so the list is filled only when that array carries the action's own code.
 */
package com.pelnono.http;

import com.pelnono.entity.AddMemberMetaActionResult;
import com.pelnono.entity.AddTvPrgActionResult;
import com.pelnono.entity.DelMemberMetaActionResult;
import com.pelnono.entity.GetDeliveryListActionResult;
import com.pelnono.entity.GetMemberMetaIdActionResult;
import com.pelnono.entity.GetNoticeActionResult;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

import bolts.Task;
import jp.co.syrodex.secondscreen.AppConst;
import jp.co.syrodex.secondscreen.manager.core.PersistentManager;
import jp.co.syrodex.secondscreen.manager.network.ApiManager;

/**
 * Blocking API calls for the background tasks of this package, served by ApiManager. Each fills the
 * given list and returns {result code, message}: the action's own success code, else the reply's
 * first message code.
 */
public class HttpApiUtils {

    /**
     * publishType goes to ApiManager unchanged. Each map of the data list becomes one entry,
     * appended after whatever the list already holds.
     */
    public static String[] requestPostGetNoticeAction(List<GetNoticeActionResult> list, String publishType) {
        Map<String, Object> response = await(ApiManager.getNotice(publishType));
        if (ApiManager.isSuccess(response)) {
            for (Map<String, Object> item : ApiManager.getMapListData(response)) {
                list.add(new GetNoticeActionResult(new JSONObject(item)));
            }
        }
        return result(response, "S0060");
    }

    public static String[] requestPostGetDeliveryListAction(List<GetDeliveryListActionResult> list) {
        Map<String, Object> response = await(ApiManager.getDeliveryList(PersistentManager.getUuid()));
        if (ApiManager.isSuccess(response)) {
            for (Map<String, Object> item : ApiManager.getMapListData(response)) {
                list.add(new GetDeliveryListActionResult(new JSONObject(item)));
            }
        }
        return result(response, "S0100");
    }

    /**
     * The four dates are not sent: the backend keys the bookmark by the programme's site id.
     */
    public static String[] requestPostAddTvPrgAction(List<AddTvPrgActionResult> list, String prgId,
                                                     String date1, String date2, String date3, String date4) {
        // The stored registration id is sent with the programme id. The reply is not copied into
        // the list; it only becomes the code pair.
        return result(await(ApiManager.addTvPrg(PersistentManager.getUuid(), prgId,
                AppConst.GCM_PROJECT_ID, PersistentManager.getRegId())), "S0030");
    }

    public static String[] requestPostGetMemberMetaIdAction(List<GetMemberMetaIdActionResult> list) {
        Map<String, Object> response = await(ApiManager.getMemberMetaId(PersistentManager.getUuid()));
        if (ApiManager.isSuccess(response)) {
            // The data here is a single map, not a list, so a success adds exactly one entry. The
            // raw Map cast is unchecked.
            list.add(new GetMemberMetaIdActionResult(new JSONObject((Map) ApiManager.getData(response))));
        }
        return result(response, "S0150");
    }

    public static String[] requestPostAddMemberMetaAction(List<AddMemberMetaActionResult> list, String metaId) {
        return result(await(ApiManager.addMemberMeta(PersistentManager.getUuid(), metaId)), "S0170");
    }

    public static String[] requestPostDelMemberMetaAction(List<DelMemberMetaActionResult> list, String metaId) {
        return result(await(ApiManager.delMemberMeta(PersistentManager.getUuid(), metaId)), "S0180");
    }

    public static String[] requestPostGetTvPrgAction(List<String> list) {
        Map<String, Object> response = await(ApiManager.getTvPrg(PersistentManager.getUuid()));
        if (ApiManager.isSuccess(response)) {
            // The data is taken as a list of strings without checking its element type. Its
            // entries are appended to the list's existing contents.
            list.addAll((List<String>) ApiManager.getData(response));
        }
        return result(response, "S0230");
    }

    /**
     * Waits on the calling thread. An interrupt is swallowed and gives a null response instead of
     * throwing, and the caller hands that to result like any other reply.
     */
    private static Map<String, Object> await(Task<Map<String, Object>> task) {
        try {
            task.waitForCompletion();
        } catch (InterruptedException e) {
            return null;
        }
        return task.getResult();
    }

    /**
     * Example: a failed reply whose first message is {code: E1, message: m} gives {"E1","m"}, and
     * a GetNotice success gives {"S0060","S0060"}. With no messages, the code is empty and the
     * message is a fixed failure text. Only the first message is read.
     */
    private static String[] result(Map<String, Object> response, String successCode) {
        if (ApiManager.isSuccess(response)) {
            return new String[] {successCode, successCode};
        }
        List<Map<String, String>> messages = ApiManager.getMessages(response);
        if (messages != null && !messages.isEmpty()) {
            return new String[] {messages.get(0).get("code"), messages.get(0).get("message")};
        }
        return new String[] {"", "通信に失敗しました"};
    }
}
