package com.zalrelix.eim.service.addressbook.sync;

import com.zalrelix.comm.http.IHttpResponseClient;
import com.zalrelix.commonutil.codec.base.Base64;
import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.model.event.PictureChecksumMessage;
import com.zalrelix.eim.model.event.PictureMessage;
import com.zalrelix.eim.picture.EIMPictureData;
import com.zalrelix.eim.service.msn.ServiceContext;
import com.zalrelix.eim.service.addressbook.session.MsnSession;
import com.zalrelix.eim.service.msn.handler.NameStore;
import com.zalrelix.eim.service.msn.listener.OfflineMessageStore;
import com.zalrelix.eim.util.EIMChecksum;
import com.zalrelix.eim.util.xml.XmlUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OwnerProfileManager {
   private static final boolean IS_ENABLED = true;
   private static final String APPLICATION_ID = "Messenger Client 8.5";

   private static final String SCENARIO_INITIAL = "Initial";

   private static final String SCENARIO_ROAMING_SEED = "RoamingSeed";

   private static final String SCENARIO_IDENTITY_CHANGED = "RoamingIdentityChanged";
   private static final String STORAGE_NAMESPACE = "http://www.msn.com/webservices/storage/w10";
   private static final String STORAGE_ENDPOINT_URL = "https://storage.msn.com/storageservice/SchematizedStore.asmx";

   private static final String ACTION_GET_PROFILE =
       STORAGE_NAMESPACE + "/GetProfile";

   private static final String ACTION_CREATE_PROFILE =
       STORAGE_NAMESPACE + "/CreateProfile";

   private static final String ACTION_UPDATE_PROFILE =
       STORAGE_NAMESPACE + "/UpdateProfile";

   private static final String ACTION_UPDATE_DOCUMENT =
       STORAGE_NAMESPACE + "/UpdateDocument";

   private static final String ACTION_CREATE_DOCUMENT =
       STORAGE_NAMESPACE + "/CreateDocument";

   private static final String ACTION_CREATE_RELATIONSHIPS =
       STORAGE_NAMESPACE + "/CreateRelationships";

   private static final String ACTION_DELETE_RELATIONSHIPS =
       STORAGE_NAMESPACE + "/DeleteRelationships";

   private final TicketSource ticketSource;
   final MsnSession session;
   private final String ownerAccount;

   private String profileResourceId = null;
   private String subProfileId = null;
   String photoResourceId = null;
   volatile boolean photoUpdateInProgress = false;

   public OwnerProfileManager(MsnSession msnsession) {
      ticketSource = msnsession.getTicketSource();
      session = msnsession;
      ownerAccount = msnsession.getService().getProfile().getLoginName();
   }

   public boolean isReady() {
      return null != profileResourceId && !photoUpdateInProgress;
   }

   private StringBuilder buildHeader(String scenario) {
      StringBuilder header = new StringBuilder();

      header.append("<soap:Header>");

      header.append("<StorageApplicationHeader xmlns=\"" + STORAGE_NAMESPACE + "\">");
      header.append("<ApplicationID>" + APPLICATION_ID + "</ApplicationID>");
      header.append("<Scenario>" + scenario + "</Scenario>");

      header.append("</StorageApplicationHeader>");

      header.append("<StorageUserHeader xmlns=\"" + STORAGE_NAMESPACE
              + "\">");
      header.append("<Puid>0</Puid>");
      header.append("<TicketToken>"
              + ticketSource.getTicket().replaceAll("&", "&amp;")
              + "</TicketToken>");
      header.append("</StorageUserHeader>");

      header.append("</soap:Header>");

      return header;
   }

   private StringBuilder buildGetProfileBody() {
      String ownerCid = (String) ((ServiceContext) session.getService().getUserData())
              .getContactRepository().getProperty("StrInter1");

      StringBuilder body = new StringBuilder();

      body.append("<soap:Body>");

      body.append("<GetProfile xmlns=\"" + STORAGE_NAMESPACE + "\">");

      body.append("<profileHandle>");
      body.append("<Alias>");
      body.append("<Name>" + ownerCid + "</Name>");
      body.append("<NameSpace>MyCidStuff</NameSpace>");
      body.append("</Alias>");
      body.append("<RelationshipName>MyProfile</RelationshipName>");
      body.append("</profileHandle>");

      body.append("<profileAttributes>");
      body.append("<ResourceID>true</ResourceID>");
      body.append("<DateModified>true</DateModified>");

      body.append("<ExpressionProfileAttributes>");
      body.append("<ResourceID>true</ResourceID>");
      body.append("<DateModified>true</DateModified>");
      body.append("<DisplayName>true</DisplayName>");
      body.append("<DisplayNameLastModified>true</DisplayNameLastModified>");
      body.append("<PersonalStatus>true</PersonalStatus>");
      body.append("<PersonalStatusLastModified>true</PersonalStatusLastModified>");
      body.append("<StaticUserTilePublicURL>true</StaticUserTilePublicURL>");
      body.append("<Photo>true</Photo>");
      body.append("<Flags>true</Flags>");
      body.append("</ExpressionProfileAttributes>");

      body.append("</profileAttributes>");
      body.append("</GetProfile>");

      body.append("</soap:Body>");

      return body;
   }

   private StringBuilder buildCreateProfileBody() {
      StringBuilder body = new StringBuilder();

      body.append("<soap:Body>");

      body.append("<CreateProfile xmlns=\"" + STORAGE_NAMESPACE + "\">");

      body.append("<profile>");
      body.append("<ExpressionProfile>");
      body.append("<PersonalStatus></PersonalStatus>");
      body.append("<RoleDefinitionName>ExpressionProfileDefault</RoleDefinitionName>");
      body.append("</ExpressionProfile>");
      body.append("</profile>");

      body.append("</CreateProfile>");

      body.append("</soap:Body>");

      return body;
   }

   private StringBuilder buildDocumentBody(boolean isCreate, String format,
                                           String dataContents) {
      StringBuilder body = new StringBuilder();
      String ownerCid = (String) ((ServiceContext) session.getService().getUserData())
              .getContactRepository().getProperty("StrInter1");
      String request = isCreate ? "CreateDocument" : "UpdateDocument";

      body.append("<soap:Body>");

      body.append("<" + request + " xmlns=\"" + STORAGE_NAMESPACE + "\">");

      if (isCreate) {
         body.append("<parentHandle>");
         body.append("<RelationshipName>/UserTiles</RelationshipName>");
         body.append("<Alias>");
         body.append("<Name>" + ownerCid + "</Name>");
         body.append("<NameSpace>MyCidStuff</NameSpace>");
         body.append("</Alias>");
         body.append("</parentHandle>");
      }

      body.append("<document xsi:type=\"Photo\">");

      if (!isCreate) {
         body.append("<ResourceID>" + photoResourceId + "</ResourceID>");
      }
      body.append("<Name>" + "acme" + "</Name>");
      body.append("<DocumentStreams>");
      body.append("<DocumentStream xsi:type=\"PhotoStream\">");

      body.append("<DocumentStreamType>UserTileStatic</DocumentStreamType>");
      body.append("<MimeType>image/" + format + "</MimeType>");
      body.append("<Data>" + dataContents + "</Data>");
      body.append("<DataSize>0</DataSize>");

      body.append("</DocumentStream>");
      body.append("</DocumentStreams>");
      body.append("</document>");


      if (isCreate) {
         body.append("<relationshipName>Messenger User Tile</relationshipName>");
      }

      body.append("</" + request + ">");

      body.append("</soap:Body>");

      return body;
   }

   private StringBuilder buildUpdateProfileBody(boolean resetPhoto, String dispname,
                                                String statustext) {
      StringBuilder body = new StringBuilder();

      body.append("<soap:Body>");

      body.append("<UpdateProfile xmlns=\"" + STORAGE_NAMESPACE + "\">");

      body.append("<profile>");

      body.append("<ResourceID>" + profileResourceId + "</ResourceID>");
      body.append("<ExpressionProfile>");
      body.append("<FreeText>Update</FreeText>");

      if (null != statustext) {
         body.append("<PersonalStatus>" + StringCodecUtil.escapeXml(statustext
                 ) + "</PersonalStatus>");
      }
      if (null != dispname) {
         body.append("<DisplayName>" + StringCodecUtil.escapeXml(dispname) + "</DisplayName>");
      }
      body.append("<Flags>" + (resetPhoto ? 1 : 0) + "</Flags>");
      body.append("</ExpressionProfile>");

      body.append("</profile>");

      body.append("</UpdateProfile>");

      body.append("</soap:Body>");

      return body;
   }

   private StringBuilder buildDeleteRelationshipsBody(boolean useRelname) {
      StringBuilder body = new StringBuilder();

      body.append("<soap:Body>");

      body.append("<DeleteRelationships xmlns=\"" + STORAGE_NAMESPACE
              + "\">");
      body.append("<sourceHandle>");
      if (useRelname) {
         String ownerCid = (String) ((ServiceContext) session.getService().getUserData())
                 .getContactRepository().getProperty("StrInter1");
         body.append("<RelationshipName>/UserTiles</RelationshipName>");
         body.append("<Alias>");
         body.append("<Name>" + ownerCid
                 + "</Name>");
         body.append("<NameSpace>MyCidStuff</NameSpace>");
         body.append("</Alias>");
      } else {
         body.append("<ResourceID>" + subProfileId + "</ResourceID>");
      }

      body.append("</sourceHandle>");

      body.append("<targetHandles>");
      body.append("<ObjectHandle>");
      body.append("<ResourceID>" + photoResourceId + "</ResourceID>");
      body.append("</ObjectHandle>");
      body.append("</targetHandles>");

      body.append("</DeleteRelationships>");

      body.append("</soap:Body>");

      return body;
   }

   private StringBuilder buildCreateRelationshipsBody() {
      StringBuilder body = new StringBuilder();

      body.append("<soap:Body>");

      body.append("<CreateRelationships xmlns=\"" + STORAGE_NAMESPACE
              + "\">");
      body.append("<relationships>");
      body.append("<Relationship>");
      body.append("<SourceID>" + subProfileId + "</SourceID>");
      body.append("<SourceType>SubProfile</SourceType>");
      body.append("<TargetID>" + photoResourceId + "</TargetID>");
      body.append("<TargetType>Photo</TargetType>");
      body.append("<RelationshipName>ProfilePhoto</RelationshipName>");
      body.append("</Relationship>");
      body.append("</relationships>");
      body.append("</CreateRelationships>");

      body.append("</soap:Body>");

      return body;
   }

   private StringBuilder wrapEnvelope(StringBuilder header, StringBuilder body) {
      StringBuilder data2 = new StringBuilder();

      data2.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
      data2
              .append(
                      "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"");
      data2
              .append(
                      " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
      data2
              .append(
                      " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
      data2
              .append(
                      " xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\">");

      data2.append(header);
      data2.append(body);

      data2.append("</soap:Envelope>");

      return data2;
   }

   private String buildGetProfileRequest() {
      return wrapEnvelope(buildHeader(SCENARIO_INITIAL),
              buildGetProfileBody()).toString();
   }

   private String buildCreateProfileRequest() {
      return wrapEnvelope(buildHeader(SCENARIO_ROAMING_SEED),
              buildCreateProfileBody()).toString();
   }

   final String buildUpdateProfileRequest(boolean resetPhoto,
                                          String dispname, String statustext) {
      return wrapEnvelope(buildHeader(SCENARIO_IDENTITY_CHANGED),
              buildUpdateProfileBody(resetPhoto, dispname, statustext)).toString();
   }

   final String buildDocumentRequest(boolean isCreate, String format,
                                     String dataContents) {
      return wrapEnvelope(buildHeader(SCENARIO_IDENTITY_CHANGED),
              buildDocumentBody(isCreate, format, dataContents)).toString();
   }

   final String buildCreateRelationshipsRequest() {
      return wrapEnvelope(buildHeader(SCENARIO_IDENTITY_CHANGED),
              buildCreateRelationshipsBody()).toString();
   }

   private String buildDeleteRelationshipsRequest(boolean useRelname) {
      return wrapEnvelope(buildHeader(SCENARIO_IDENTITY_CHANGED),
              buildDeleteRelationshipsBody(useRelname)).toString();
   }

   public void updateOwnerProfile(final String dispname,
                                  final String statustext) {
      if (null == profileResourceId) {
         return;
      }

      SoapClient.post(buildUpdateProfileRequest(false, dispname, statustext),
              STORAGE_ENDPOINT_URL, ACTION_UPDATE_PROFILE,
              new ProfileCallback() {
         @Override
         synchronized void onResponse(IHttpResponseClient response) {
            if (!session.isOpen()) {
               SoapClient.debug("Session closed, aborting profile update");
               return;
            }

            if (response.getStatusCode() == 200) {
               SoapClient.debug("Owner profile updated successfully");
               session.getNotifier().notifyChanged();
            } else {
               logError("Owner profile update failed: displayName = "
                       + dispname + ", statustext = " + statustext
                       + "error = " + getResponseText(response));
            }
         }
      });
   }

   public void updatePicture(final EIMPictureData picture) {
      if (!isReady()) {
         return;
      }

      photoUpdateInProgress = true;

      if (null == picture || null == photoResourceId) {
         // Multi-step exchange: each response advances the state and sends the next request.
         SoapClient.post(buildUpdateProfileRequest(true, null, null),
                 STORAGE_ENDPOINT_URL, ACTION_UPDATE_PROFILE,
                 new ProfileCallback() {

                    private UpdateStep state = UpdateStep.SENT_LOCK;

                    @Override
                    synchronized void onResponse(IHttpResponseClient response) {
                       if (!session.isOpen()) {
                          SoapClient
                                  .debug("Session closed, aborting setting avatar");
                          return;
                       }

                       if (response.getStatusCode() != 200 &&
                           state != UpdateStep.SENT_LOCK
                           && state != UpdateStep.SENT_UNLOCK) {
                          logError("Owner picture update failed at state " + state
                                  + ": " + getResponseText(response));
                          photoUpdateInProgress = false;
                          return;
                       }

                       Document xdocument;
                       Element documentElement;

                       switch (state) {
                          case SENT_LOCK:
                             if (null != photoResourceId) {
                                SoapClient.post(
                                        buildDeleteRelationshipsRequest(true),
                                        STORAGE_ENDPOINT_URL,
                                        ACTION_DELETE_RELATIONSHIPS, this);
                                state = UpdateStep.SENT_DEL_BY_NAME;
                             }
                             if (null != picture) {
                                String imageBase64 = Base64.getInstance(1).encodeToString(
                                        picture.getData());
                                SoapClient.post(buildDocumentRequest(true,
                                                picture.getType().getFormat(),
                                                imageBase64),
                                        STORAGE_ENDPOINT_URL,
                                        ACTION_CREATE_DOCUMENT, this);
                                state = UpdateStep.SENT_CREATE_DOC;
                             }
                             return;
                          case SENT_DEL_BY_NAME:
                             SoapClient.post(buildDeleteRelationshipsRequest(false),
                                     STORAGE_ENDPOINT_URL,
                                     ACTION_DELETE_RELATIONSHIPS, this);
                             state = UpdateStep.SENT_DEL_BY_RESID;
                             return;
                          case SENT_CREATE_DOC:
                             xdocument = SoapClient.parse(SoapClient.readBody(response));
                             if (null == xdocument) {
                                logError("Owner picture create failed at state " + state
                                        + ": " + getResponseText(response));
                                return;
                             }
                             documentElement = XmlUtils.findFirstByAttribute(
                                     xdocument.getDocumentElement(),
                                     "CreateDocumentResponse", "xmlns", STORAGE_NAMESPACE);
                             Element result = XmlUtils.getChildElement(documentElement,
                                     "CreateDocumentResult");
                             photoResourceId = XmlUtils.getElementText(result);
                             storePicture(picture,
                                     response.getHeader("Content-Location"));
                             SoapClient.post(buildCreateRelationshipsRequest(),
                                     STORAGE_ENDPOINT_URL,
                                     ACTION_CREATE_RELATIONSHIPS, this);
                             state = UpdateStep.SENT_CREATE_REL;
                             return;
                          case SENT_DEL_BY_RESID:
                             photoResourceId = null;
                             // fall through
                          case SENT_CREATE_REL:
                             SoapClient.post(buildUpdateProfileRequest(false, null, null),
                                     STORAGE_ENDPOINT_URL,
                                     ACTION_UPDATE_PROFILE, this);
                             state = UpdateStep.SENT_UNLOCK;
                             return;
                          case SENT_UNLOCK:
                             SoapClient.debug("Owner picture updated successfully");
                             session.getNotifier().notifyChanged();
                             photoUpdateInProgress = false;
                             return;
                          default:
                             throw new IllegalStateException(
                                     "Update state: " + state);
                       }
                    }
                 });
      } else {
         SoapClient.post(buildDocumentRequest(false, picture.getType().getFormat(),
                         Base64.getInstance(1).encodeToString(picture.getData())),
                 STORAGE_ENDPOINT_URL, ACTION_UPDATE_DOCUMENT, new ProfileCallback() {
                    @Override
                    void onResponse(IHttpResponseClient response) {
                       if (!session.isOpen()) {
                          SoapClient.debug("Session closed, aborting setting avatar");
                          return;
                       }
                       if (response.getStatusCode() == 200) {
                          SoapClient.debug("Owner picture updated successfully");
                          storePicture(picture, response.getHeader("Content-Location"));
                          session.getNotifier().notifyChanged();
                       } else {
                          logError("Owner picture update failed: " + getResponseText(response));
                       }
                       photoUpdateInProgress = false;
                    }
                 });
      }
   }

   private void storePicture(EIMPictureData picture, String location) {
      EIMChecksum imcks =
              (null != location)
                    ? new EIMChecksum(location)
                    : EIMChecksum.createFromData(picture.getData(), 2);
      URL url = null;
      if (null != location) {
         try {
            url = new URL(location);
         } catch (MalformedURLException e) {
            // Leave url as null
            url = null;
         }
      }
      PictureMessage msg1 = new PictureMessage(
              picture, imcks, url);
      ((ServiceContext) session.getService()
       .getUserData()).notifyListeners(msg1);
   }

   public void initProfile() {
      fetchProfile(true);
   }

   final void fetchProfile(final boolean createIfMissing) {
      if (!session.isOpen()) {
         SoapClient.debug("Session closed, aborting profile init");
         return;
      }

      SoapClient.post(buildGetProfileRequest(), STORAGE_ENDPOINT_URL,
              ACTION_GET_PROFILE, new ProfileCallback() {

         @Override
         void onResponse(IHttpResponseClient response) {
            if (!session.isOpen()) {
               SoapClient.debug("Session closed, aborting profile init");
               return;
            }

            if (response.getStatusCode() == 200) {
               String xmlText = SoapClient.readBody(response);
               extractFaultString(xmlText);
            } else {
               if (createIfMissing) {
                  createProfile();
               } else {
                  logError("Error getting profile: " + getResponseText(response));
               }
            }
         }
      });
   }

   final void createProfile() {
      SoapClient.post(buildCreateProfileRequest(), STORAGE_ENDPOINT_URL,
              ACTION_CREATE_PROFILE, new ProfileCallback() {

         @Override
         void onResponse(IHttpResponseClient response) {
            if (!session.isOpen()) {
               SoapClient.debug("Session closed, aborting profile init");
               return;
            }

            if (response.getStatusCode() == 200) {
               fetchProfile(false);
            } else {
               logError("Error creating profile: " + getResponseText(response));
            }
         }
      });
   }

   private void extractFaultString(String responseText) {
      Element element;
      Element result;
      Document xdocument = SoapClient.parse(responseText);

      if (null == xdocument) {
         return;
      }

      element = XmlUtils.findFirstByAttribute(xdocument.getDocumentElement(),
              "GetProfileResponse", "xmlns", STORAGE_NAMESPACE);
      result = XmlUtils.getChildElementByPath(element, new String[] {
              "GetProfileResult", "ResourceID" });
      profileResourceId = XmlUtils.getElementText(result);

      result = XmlUtils.getChildElementByPath(element, new String[] {
              "GetProfileResult", "ExpressionProfile", "ResourceID" });
      subProfileId = XmlUtils.getElementText(result);

      result = XmlUtils.getChildElementByPath(element, new String[] {
              "GetProfileResult", "ExpressionProfile", "PersonalStatus" });
      String pstatus = XmlUtils.getElementText(result);
      ((OfflineMessageStore) session.getService()).setPersonalMessage(pstatus);
      session.getService().getProfile().setStatusText(pstatus == null
                                              ? ""
                                              : pstatus);

      result = XmlUtils.getChildElementByPath(element, new String[] {
              "GetProfileResult", "ExpressionProfile", "DisplayName" });
      String dispname = XmlUtils.getElementText(result);

      if (null != dispname) {
         ((NameStore) session.getService().getProfile())
                 .setName(dispname);
         session.getService().getProfile().setNickName(dispname);
      }

      List<Element> streams = XmlUtils.getChildElementsByPath(element,
              new String[] { "GetProfileResult", "ExpressionProfile",
              "Photo", "DocumentStreams", "DocumentStream" });

      if (null == streams || streams.isEmpty()) {
         photoResourceId = null;
         session.getService().getProfile().setDisplayPicture(null);
         ((ServiceContext) session.getService().getUserData()).notifyListeners(
               new PictureChecksumMessage(null));
         return;
      }

      result = XmlUtils.getChildElementByPath(element, new String[] {
              "GetProfileResult", "ExpressionProfile", "Photo", "ResourceID" });
      photoResourceId = XmlUtils.getElementText(result);

      Element pictureStream = XmlUtils.getChildElement(streams.get(0),
              "PreAuthURL");
      String pictureUrlStr = XmlUtils.getElementText(pictureStream);

      pictureStream = XmlUtils.getChildElement(streams.get(0), "SHA1Hash");
      String checksum = XmlUtils.getElementText(pictureStream);

      if (null == checksum) {
         checksum = pictureUrlStr;
      }

      URL pictureUrl;
      try {
         pictureUrl = new URL(pictureUrlStr);
      } catch (MalformedURLException e) {
         logError("Invalid picture URL: " + pictureUrlStr);
         return;
      }

      PictureChecksumMessage msg = new PictureChecksumMessage(
              new EIMChecksum(checksum), pictureUrl);
      ((ServiceContext) session.getService().getUserData()).notifyListeners(msg);
   }

   final void logError(String message) {
      final String prefix = ownerAccount + ": ";
      SoapClient.warn(prefix + message);
   }

   enum UpdateStep {
      SENT_LOCK, SENT_DEL_BY_NAME, SENT_DEL_BY_RESID, SENT_CREATE_DOC,
      SENT_CREATE_REL, SENT_UNLOCK;
   }

   abstract class ProfileCallback extends SoapResponseHandler {
      @Override
      void onError(Throwable throwable) {
         ((OfflineMessageStore) session.getService()).reportError(
                 throwable instanceof Exception ? (Exception) throwable : new Exception(throwable));
      }
   }
}
