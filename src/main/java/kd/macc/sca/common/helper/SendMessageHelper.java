package kd.macc.sca.common.helper;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.message.Outbox;

/**
 * Sends the message-center notices of the auto-exec executors.
 */
public class SendMessageHelper {

    /**
     * Sends one message with the given text to all the users, under the auto-exec title.
     * @param userIds 接收人
     * @param text 消息内容
     */
    public static void sendMCMessage(List<Long> userIds, String text) {
        String title = ResManager.loadKDString("自动执行方案", "SendMessageHelper_0", "macc-sca-form");
        Outbox.send(userIds, title, text);
    }
}
