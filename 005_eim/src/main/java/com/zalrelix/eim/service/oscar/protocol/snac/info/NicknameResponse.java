package com.zalrelix.eim.service.oscar.protocol.snac.info;

import com.zalrelix.eim.service.aim.core.packet.SnacCommand;
import com.zalrelix.eim.service.aim.core.packet.SnacPacket;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.status.UserInfoBlock;
import com.zalrelix.eim.service.oscar.protocol.snac.CmdType;
import com.zalrelix.eim.service.snac.factory.CmdFactory;
import com.zalrelix.eim.service.snac.factory.SnacCmdType;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

/**
 * The client's own user info (generic family, subtype 0x0f). Its screen name is the nickname: the
 * account's name in the format (spacing, letter case) it was given.
 */
public final class NicknameResponse extends SnacCommand {
    public static final int FAMILY = 0x0001;
    public static final int SUBTYPE = 0x000f;

    /** Makes a NicknameResponse of each own-info SNAC. */
    public static final CmdFactory FACTORY = new CmdFactory() {
        public List<CmdType> getCmdTypes() {
            return Collections.<CmdType>singletonList(SnacCmdType.of(FAMILY, SUBTYPE));
        }

        public SnacCommand createCommand(final SnacPacket packet) {
            return new NicknameResponse(UserInfoBlock.read(packet.getData(), 0));
        }
    };

    private final Body body;

    public NicknameResponse(final UserInfoBlock info) {
        super(FAMILY, SUBTYPE);
        this.body = new Body(info);
    }

    public Body getBody() {
        return body;
    }

    /** The response is only received; writing it back is not supported. */
    @Override
    public void writeData(final OutputStream out) throws IOException {
        throw new IOException("Own user info is sent by the server only");
    }

    /**
     * What the own user info says about the account.
     */
    public static final class Body {
        private final UserInfoBlock info;

        Body(final UserInfoBlock info) {
            this.info = info;
        }

        public String getNickname() {
            return info.getScreenName().getFormatted();
        }

        public int getWarningLevel() {
            return info.getWarningLevel();
        }

        public UserInfoBlock getUserInfo() {
            return info;
        }
    }
}
