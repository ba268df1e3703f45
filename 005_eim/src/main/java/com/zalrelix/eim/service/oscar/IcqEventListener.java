package com.zalrelix.eim.service.oscar;

import com.zalrelix.eim.model.event.AdminMessageEvent;
import com.zalrelix.eim.model.event.Command;
import com.zalrelix.eim.model.event.DetailsMessage;

/**
 * Where the contact-list handler of an OSCAR connection sends the events it makes: contact-list
 * changes, buddy detail changes and errors.
 */
interface IcqEventListener {
    void handleInfo(Command event);

    void handleStatus(DetailsMessage event);

    void handleMessage(AdminMessageEvent event);
}
