package qnext.client;

import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinLanguage;

import java.util.Hashtable;

import qnext.client.internal.ServerResponse;
import qnext.client.server.ClientContext;

/**
 * Loads in a translation from the web. Loads in language from the web
 * </p><p>
 *
 */
public class TranslationLoader
{
   /**
    * Reference to the client context
    */
   private ClientContext appContext;
   
   /**
    * Translated language strings
    */
   private Hashtable translations = new Hashtable();
   
   /**
    * Constructor
    * </p></p>
    * @param appContext - Reference to the client context
    */
   protected TranslationLoader(ClientContext appContext)
   {
      this.appContext = appContext;
   }
   
   /**
    * Loads in a language file and adds the hashtable to the collection
    * </p><p>
    * @param language - the language of the file to download
    * @param country - the country of the file to download (optional can be whitespace)
    */
   private void loadLanguageFile(String language, String country)
      throws Exception
   {
      ServerResponse response = appContext.server.
         getLangauge(country, language);
      // Only error code 1 is treated as carrying data, and only the first string is parsed.
      if(response.getErrorCode() == 1)
      {
         String data[] = (String [])response.getServerData();
         SkinLanguage language2 = new SkinLanguage();
         Hashtable table = language2.loadLanguage(data[0]);
         if(table != null)
         {
            // All loaded tables merge into one, so a later load overwrites keys from an earlier
            // one.
            translations.putAll(table);
         }
      }
   }
   
   /**
    * Loads in the translated languages
    */
   protected void loadTranslations()
   {
      try
      {
         // The list of translated languages is fetched only when translate_gui is "true", in any
         // case.
         if(AppProperties.getProperty("translate_gui", "").equalsIgnoreCase("true"))
         {
            ServerResponse response = appContext.server.getTranslatedLanguages();
            if(response.getErrorCode() == 1)
            {
               appContext.setTranslatedLanguages((String [][])response.getServerData());
            }
         }
         String language = AppProperties.getProperty("translate_language", "");
         String country = AppProperties.getProperty("translate_country", "");
         // The language-only file loads first and the country file second, so country strings
         // override the language-only ones.
         if(language.length() == 2)
         {
            loadLanguageFile(language, "");
            if(country.length() == 2)
            {
               loadLanguageFile(language, country);
            }
            // Set even when both loads added nothing, which passes an empty table.
            Skin.setTranslateLanguage(translations);
         }
      }catch(Throwable exc){exc.printStackTrace();}
   }
}
