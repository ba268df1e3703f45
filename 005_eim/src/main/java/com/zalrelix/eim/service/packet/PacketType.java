/*
 * Lists the kinds of session event the packet layer distinguishes, from login and session setup
 * through contacts, authorization, pictures, address book, file transfer, conferences and plugins.
 * Parsers choose one constant per packet, for example ConferenceLogin or FTSessionCancelled.
 */
package com.zalrelix.eim.service.packet;

public enum PacketType {
	AuthStage1, Login,
	LoginFailed, Disconnect,
	InitSession,
	Settings,

	StateUpdateUser,
	StateUpdateOwner,

	ContactList,
	Ping, NewEmail,
	Notification, Message,
	ContactAdd, ContactRemove, ContactMove, ContactIgnore, GroupRename,
	/**
	 * ContactAuthorizationPacket produces all three; reject-contact packets, ONVACATION
	 * new-contact packets and authorization result 2 all map to UserAuthDecline.
	 */
	UserAuthAccept, UserAuthDecline, UserAuthRequest,

	PictureAttrUpdate, PictureAttrContactChangedPhoto, PictureAttrContactInfoPhoto, PictureAttrOwnerUpdatePhoto, PictureAttrOwnerUpdateShareType, PictureOwnerRequest, PictureDataUpdate,

	ABOwnerUpdate, ABUserRequest, ABUserUpdate,
	DetailsUpdate,

	FileOwnerUploaded, FTSessionReceive, FileInfoP2P,

	FTFileReceive,
	FTFileAccepted,
	FTFileAcceptedNext, FTSessionCancelled, FTSessionAccepted, FTSessionRejected, FTSessionError,

	CheckPeer2Peer,
	
	ConferenceInvite, ConferenceInviteOther, ConferenceDecline, ConferenceMessage, ConferenceLogin, ConferenceLogout,
	PingboxList, PingboxStateUpdate, SharePhotoInvite,
	GameInvite, 
	PluginInvite,
	PluginClosed,
	
	Error,
}
