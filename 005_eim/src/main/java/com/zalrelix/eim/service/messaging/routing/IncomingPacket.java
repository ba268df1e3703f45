/*
 * Binds a Session to the handler framework: it reports the session's status and last activity
 * time, builds channel request and response handlers, and sends commands through the session. The
 * constructor registers the instance with the session, so the binding exists before any other
 * call. Sending text issues a SendTextCommand. When the reply is a ResultCommand whose first code
 * is zero, the request id is added to the channel info's type ids and the updated info is sent.
 * Removing a subscription sends one composite command and, on success, removes the close request
 * id the same way. flushMessages groups messages by holding subscription and delivers them between
 * beginUpdate and endUpdate.
 */
package com.zalrelix.eim.service.messaging.routing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class IncomingPacket
        extends AbstractHandler implements Messenger {
    /**
     * The session registered in the constructor; every status, request id and send in this class
     * goes through it.
     */
    private final Session session;

    protected IncomingPacket(Session session) {
        this.session = session;
        session.register(this);
    }

    @Override
    com.zalrelix.eim.service.messaging.protocol.model.State getState () {
        return session.getStatus();
    }

    @Override
    com.zalrelix.eim.service.messaging.Timestamp getLastActivityTime() {
        return session.getActivity().getTime();
    }

    @Override
    protected ChannelHandler createChannelHandler(com.zalrelix.eim.service.messaging.protocol.model.Channel channel) {
        return new ChannelRequest(this, channel);
    }

    @Override
    protected SubscribableHandler createRequestHandler(com.zalrelix.eim.service.messaging.protocol.model.IcbmMessage icbm) {
        return new ChannelResponse(this, icbm);
    }

    public void sendText(final String text) {
        // The id is taken before sending and captured as final so the listener can register it
        // once a successful result arrives.
        final int requestId = session.nextRequestId();
        com.zalrelix.eim.service.messaging.protocol.command.channel.SendTextCommand request = new com.zalrelix.eim.service.messaging.protocol.command.channel.SendTextCommand(new com.zalrelix.eim.service.messaging.protocol.model.IcbmMessage (
                text, requestId).encodeMessage());
        session.send(request, new com.zalrelix.eim.service.messaging.protocol.transport.ResponseListener () {
            @Override
            public void handleResponse(com.zalrelix.eim.service.messaging.protocol.transport.ResponseEvent response) {
                Object command = response.getSnacCommand();
                // Only a ResultCommand with first result code 0 counts as success; any other
                // response type or a nonzero first code leaves the channel info untouched.
                if (command instanceof com.zalrelix.eim.service.messaging.protocol.command.channel.ResultCommand) {
                    int[] status = ((com.zalrelix.eim.service.messaging.protocol.command.channel.ResultCommand) command).getResultCodes();
                    if (status[0] != 0) {
                        return;
                    }
                } else {
                    return;
                }
                // With no channel info there is nothing to update, so no SetInfoCommand is sent.
                com.zalrelix.eim.service.messaging.protocol.model.ChannelInfo info = IncomingPacket.this.getChannelInfo();
                if (info != null) {
                    registerTypeId(info, requestId);
                }
            }

            // Appends typeId to the channel info's type ids and sends the updated info;
            // returns false if it is already present.
            private boolean registerTypeId(com.zalrelix.eim.service.messaging.protocol.model.ChannelInfo info, int typeId) {
                int[] types = info.getTypeIds();
                // When the info has no type ids, a one-slot array is created and typeId becomes
                // its only entry.
                if (types == null) {
                    types = new int[1];
                } else {
                    // A duplicate id stops here, so repeated successes never add the same id
                    // twice.
                    for (int x: types) {
                        if (x == typeId)
                            return false;
                    }
                    // Example: types {3,7} and typeId 9 give newTypes {3,7,0}, and the final-slot
                    // write below turns it into {3,7,9}.
                    int[] newTypes = new int[types.length + 1];
                    System.arraycopy(
                            types, 0,
                            newTypes, 0, types.length);
                    types = newTypes;
                }
                types[types.length-1] = typeId;

                // The new ids go on a new ChannelInfo built from info, which is then encoded and
                // sent without a response listener.
                com.zalrelix.eim.service.messaging.protocol.model.ChannelInfo newInfo =
                        new com.zalrelix.eim.service.messaging.protocol.model.ChannelInfo(info);
                newInfo.setTypeIds(types);

                com.zalrelix.eim.service.messaging.protocol.command.channel.SetInfoCommand request =
                        new com.zalrelix.eim.service.messaging.protocol.command.channel.SetInfoCommand(newInfo.encodeInfo());
                session.send(request);
                return true;
            }
        });
    }

    public void flushMessages(
            Collection messages, MutableGroup flushListener) {

        // For each message, every subscription except flushListener is checked, so a message held
        // by several subscriptions is added to each of their lists.
        Map<Subscription, List<Message>> msgMap = new HashMap<Subscription, List<Message>>();
        for (Message message: (Collection<Message>) messages) {
            for (Subscription subscription: (List<Subscription>) (List) getSubscriptions()) {
                // Identity comparison excludes the listener itself from grouping and delivery.
                if (subscription == flushListener)
                    continue;
                if (subscription.getMessages().contains(message)) {
                    List<Message> list = msgMap.get(subscription);
                    if (list == null) {
                        list = new ArrayList<Message>();
                        msgMap.put(subscription, list);
                    }
                    list.add(message);
                }
            }
        }

        // The onFlush notification and all handleMessages calls run between beginUpdate and
        // endUpdate.
        session.beginUpdate();

        // A message held by several subscriptions appears once in this set, kept in the order it
        // was first added. Example: A holds m1 and m2, and B holds m2; the set is m1 and m2, each
        // once.
        Set<Message> dups = new LinkedHashSet<Message>();
        Map<Subscriber, List<Message>> subscriberMap = new HashMap<Subscriber, List<Message>>(msgMap.size());
        for (Map.Entry<Subscription, List<Message>> entry: msgMap.entrySet()) {
            Subscription subscription = entry.getKey();
            List<Message> list = entry.getValue();
            // Only Subscriber subscriptions get their lists delivered; the others only add to the
            // set passed to onFlush.
            if (subscription instanceof Subscriber) {
                subscriberMap.put((Subscriber) subscription, list);
            }
            dups.addAll(list);
        }
        // The listener is notified before any subscriber handles its messages.
        flushListener.onFlush(dups);

        for (Map.Entry<Subscriber, List<Message>> entry: subscriberMap.entrySet()) {
            entry.getKey().handleMessages(entry.getValue());
        }
        session.endUpdate();
    }

    public void removeSubscriptions(Subscription subscription) {
        // Gathers one command per ChannelHandler message, plus the handler's close command, so
        // that a single composite request carries them all.
        List snacs = new ArrayList();

        List<Message> messages = (List<Message>) (List) subscription.getMessages();
        for (Message message: messages) {
            if (message instanceof ChannelHandler) {
                snacs.add(((ChannelHandler) message)
                        .session().createCommand());
            }
        }
        assert Assertions.isValid(snacs);

        // requestId stays null unless the subscription is a SubscribableHandler, and the listener
        // then skips the type-id update.
        final Integer requestId;
        if (subscription instanceof SubscribableHandler) {
            SubscribableHandler handler = (SubscribableHandler) subscription;
            com.zalrelix.eim.service.messaging.protocol.command.channel.CloseCommand close = handler.getRequest().createCloseCommand();
            // Checked only when assertions are enabled: the close command must have flags 0 and
            // type 1.
            assert close.getFlags() == 0 && close.getType() == 1;
            snacs.add(close);
            requestId = close.getRequestId();
        } else {
            requestId = null;
        }

        com.zalrelix.eim.service.messaging.protocol.command.channel.CompositeCommand request = new com.zalrelix.eim.service.messaging.protocol.command.channel.CompositeCommand (snacs);
        session.send(request, new com.zalrelix.eim.service.messaging.protocol.transport.ResponseListener() {
            @Override
            public void handleResponse(com.zalrelix.eim.service.messaging.protocol.transport.ResponseEvent response) {
                Object command = response.getSnacCommand();
                if (command instanceof com.zalrelix.eim.service.messaging.protocol.command.channel.ResultCommand) {
                    int[] status = ((com.zalrelix.eim.service.messaging.protocol.command.channel.ResultCommand) command).getResultCodes();
                    if (status[0] != 0) {
                        return;
                    }
                } else {
                    return;
                }
                com.zalrelix.eim.service.messaging.protocol.model.ChannelInfo info =
                        IncomingPacket.this.getChannelInfo();
                // Both the channel info and a close request id are needed before any type id is
                // removed.
                if (info != null && requestId != null) {
                    unregisterTypeId(info, requestId);
                }
            }

            // Removes every occurrence of typeId from the channel info's type ids and sends
            // the updated info; returns false if it was not present.
            private boolean unregisterTypeId(com.zalrelix.eim.service.messaging.protocol.model.ChannelInfo info, int typeId) {
                int[] types = info.getTypeIds();
                if (types != null) {
                    // Counting matches first sizes the new array exactly. Example: types {4,9,9}
                    // and typeId 9 give matches 2 and newTypes {4}.
                    int matches = 0;
                    for (int x: types) {
                        if (x == typeId)
                            ++matches;
                    }
                    if (matches == 0)
                        return false;

                    int[] newTypes = new int[types.length - matches];
                    int i = 0;
                    for (int x: types) {
                        if (x != typeId)
                            newTypes[i++] = x;
                    }
                    types = newTypes;
                    // The fill index must end at the array's length, since all non-matching ids
                    // were copied.
                    assert i == types.length;
                } else {
                    // With no type ids at all, an empty array is still set and sent, and true is
                    // returned.
                    types = new int[0];
                }

                com.zalrelix.eim.service.messaging.protocol.model.ChannelInfo newInfo =
                        new com.zalrelix.eim.service.messaging.protocol.model.ChannelInfo(info);
                newInfo.setTypeIds(types);

                com.zalrelix.eim.service.messaging.protocol.command.channel.SetInfoCommand setInfo = new com.zalrelix.eim.service.messaging.protocol.command.channel.SetInfoCommand(
                        newInfo.encodeInfo());
                session.send(setInfo);
                return true;
            }
        });
    }

    /**
     * Exposes the bound session to code in this package.
     */
    Session getSession() {
        return session;
    }
}
