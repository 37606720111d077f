/*
 * Builds a jUPnP device tree for the remote music services. The tree has one root device, which
 * carries an authentication service and a request-directory service, plus one embedded
 * media-server device per account. The static urlFor/buildUrl helpers put a base URL, taken from a
 * system property or a built-in default, in front of every service path. The constructor first
 * fills defaultAccounts with one ServiceAccount template per Type and then builds rootDevice.
 * Later, createDevice reads those templates to give each account its content-directory and login
 * services. addAccount, addAccountFirst and removeDevice change the accounts list and rootDevice's
 * embedded devices together, and restoreAccounts and saveAccounts convert that list to and from a
 * set of index-numbered "key=value" strings.
 */
package com.zalvavex.android.chcontrol.torlenia;

import com.zalvavex.android.chcontrol.R;

import actions.AuthenticateAction;
import actions.BrowseAction;
import actions.LoginAction;
import actions.LogoutAction;
import actions.RequestAction;
import actions.SearchAction;
import torlenia.TorleniaDevice;
import torlenia.TorleniaService;
import torlenia.AuthenticatedService;
import torlenia.BrowsableService;
import torlenia.LoginService;
import app.player.config.Settings;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.ActionArgument;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.meta.StateVariable;
import org.jupnp.model.meta.StateVariableTypeDetails;
import org.jupnp.model.types.Datatype;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDAServiceId;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UDN;

public class TorleniaManager {
    /**
     * Thin alias for buildUrl, used by every path in this class, so a change to how URLs are built
     * is made in one place.
     */
    public static String urlFor(String address) {
        return TorleniaManager.buildUrl(address);
    }
    /**
     * Plain string concatenation with no slash handling: address "/qobuz" gives the base followed
     * by "/qobuz", and an empty address gives the bare base, which the root services use.
     */
    public static String buildUrl(String address) {
        // The chcontrol.torleniaUrl system property overrides the built-in base, but only for URLs
        // built after it is set. The ServiceAccount templates and rootDevice are built in the
        // constructor, so the property must be set before a manager is created.
        String target = System.getProperty("chcontrol.torleniaUrl", "https://PARTNER_ID.torlenia.io");

        return target + address;
    }

    public TorleniaDevice rootDevice;
    /**
     * Holds TorleniaItem entries in display and save order. At most one per Type.
     */
    public List accounts = new ArrayList();
    /**
     * Filled in the constructor with one template for every Type value, NONE included. Lookups by
     * any non-null Type therefore return a template, though NONE's template has every field left
     * null.
     */
    public Map <Type, ServiceAccount> defaultAccounts = new HashMap<Type, ServiceAccount>();

    /**
     * Each label does two jobs. ServiceAccount uses it as the display title, and through toString
     * it is also the text saveAccounts writes under the "Type%d" keys, which fromLabel reads back.
     */
    public static enum Type
    {
        NONE   ("")
        , QOBUZ  ("Qobuz")
        , TIDAL  ("TIDAL")
        , RADIO  ("Radio");

        /**
         * Returns a fresh array on each call, in declaration order, with NONE first, so callers
         * may change it without affecting the enum.
         */
        public static Type[] allTypes() {
            return new Type[] {
                    NONE,
                    QOBUZ,
                    TIDAL,
                    RADIO };
        }

        /**
         * Matching ignores case, so "tidal" or "Tidal" both give TIDAL and "radio" gives RADIO. A
         * null or unrecognised label falls back to NONE, which restoreAccounts treats as "skip
         * this entry".
         */
        public static Type fromLabel(String label) {
            if (label != null) {
                for (Type t : Type.values()) {
                    if (label.equalsIgnoreCase(t.label)) {
                        return t;
                    }
                }
            }
            return NONE;
        }

        public String label;
        private Type(String label) { this.label = label; }
        public String getLabel() { return label; }
        public String toString() { return getLabel(); }
    }

    /**
     * Per-type template of URLs, texts and icon that createDevice copies into each account's
     * device. Any field that the type's switch case does not set stays null.
     */
    public static class ServiceAccount
    {
        public Integer trialTextRes = null;
        public Integer loginTextRes = null;
        public String title = null;
        public String hint = null;
        public String loginType = null;
        public String loginUrl = null;
        public String loginScript = null;
        public String logoutUrl = null;
        public String trialUrl = null;
        public String baseUrl = null;
        public String searchUrl = null;
        public Icon icon = null;

        /**
         * NONE has no case, so its template keeps every field null. createDevice then reaches
         * URI.create with a null baseUrl, which throws, and it returns null for such an account.
         */
        public ServiceAccount(Type type) {
            switch (type) {
                case QOBUZ:
                    title = type.toString();
                    // The hint keeps a %s placeholder; createDevice passes the hint to
                    // TorleniaItem.setUrl as it stands, without formatting it.
                    hint = title + " account of %s";
                    baseUrl = urlFor("/qobuz");
                    searchUrl = urlFor("/qobuz/search");
                    loginTextRes = R.string.login;
                    // loginType becomes the UDAServiceId of the Login service built in
                    // createDevice, so each type's value picks the login service id its device
                    // exposes.
                    loginType = "LoginUserPass";
                    loginUrl = urlFor("/qobuz/login");
                    logoutUrl = urlFor("/qobuz/logout");
                    trialTextRes = R.string.freetrial;
                    trialUrl = "https://www.qobuz.com/store-router/music/streaming/offers?utm_source=partner&utm_medium=api-integration&utm_campaign=EXAMPLE-AUDIO&qbzs=partner&qbzc=EXAMPLE-AUDIO";
                    icon = qobuzIcon();
                    break;
                case TIDAL:
                    title = type.toString();
                    hint = title + " account of %s";
                    baseUrl = urlFor("/tidal");
                    searchUrl = urlFor("/tidal/search");
                    loginTextRes = R.string.login;
                    // Unlike the user/password type, this login URL is the service base itself
                    // rather than a dedicated login path, and a page script is attached below.
                    loginType = "LoginOauth2";
                    loginUrl = urlFor("/tidal");
                    // scrolls the login page to its main content
                    loginScript = "" + "(function() {" + "   var main = document.querySelector('#main-content');" + "   if (main)" + "      main.scrollIntoView({behavior: 'smooth', block: 'start', inline: 'start'});" + "}) ();" + "";
                    logoutUrl = urlFor("/tidal/logout");
                    trialTextRes = R.string.register;
                    trialUrl = "http://tidal.com/try-now";
                    icon = tidalIcon();
                    break;
                case RADIO:
                    title = type.toString();
                    hint = "Internet radios";
                    // The radio paths sit under "/torlenia/radios" instead of a service-named
                    // prefix like the other two types.
                    baseUrl = urlFor("/torlenia/radios");
                    searchUrl = urlFor("/torlenia/radios/search");
                    loginTextRes = null;
                    loginType = "LoginNone";
                    // Chained assignment: loginUrl and logoutUrl both equal baseUrl. Both values
                    // are non-null, so createDevice's null checks still produce real login and
                    // logout URIs for the radio device.
                    loginUrl = logoutUrl = baseUrl;
                    loginScript = null;
                    trialTextRes = null;
                    trialUrl = null;
                    icon = tuneInIcon();
                    break;
            }
        }

        /**
         * Each of the three icon factories builds a new Icon on every call. Each passes 128×128
         * pixels, depth 8, the file name as the icon URI, and the hexdata string as its data.
         */
        public static Icon qobuzIcon() {
            String name = "qobuz.png", mime = "image/png", hexdata = "89504e470d0a1a0a0000000d4948445200000080000000800803000000f4e091f900000300504c544542a5bd2469a121639d3b97b63285ae20609b22659e42a4bcffffff20619c276fa43e9db93387af21629d40a2bc256ba2348ab01d5b972a74a63fa0ba3388af246aa13d9bb82871a42871a52366a02f7fab40a1bb368db23081ac2b76a71e5c981f5f9a276ea341a4bc41a3bc22649e358bb13891b43a95b53a96b62d7caa2368a02973a53892b42d7aa93489b01f5e993183ad3f9fba3c99b72c79a83d9cb92f7eab2b77a7266da3266ca22367a02b77a83993b4368eb21e5d992f80ac3082ad2973a62a75a73c9ab82c78a8378fb22972a53b98b72a75a62d7ba93993b52c7aa9368cb13c98b73790b31f5e9a266ca30000002e7eab2e7daa3994b53386ae1e5d983fa1bb378fb32770a43184ad266ea33890b3358cb13e9eb93c9ab72468a1256aa23080ac2872a51e5c972a76a722649d23669f3082ac3e9eba3f9eba3286ae3284ad1f5f9b3a94b53e9cb9f9fcfd378eb23b95b53e9cb83386af3991b323679f358bb0266ca1fefefefbfdfee4f2f646a7bff2f8fb5bb1c658b0c5f6fbfc98cfdc89c7d6eff7f9f4f9fb6cb9cc93ccd9b3dbe5b9dee754aec364b5c9b5dce6e1f1f53d9bb79cd0dd51acc276bdcfebf4f84caac1dae9f1408fb48cc9d769b8cb95cdda81c3d37ac0d1afd9e3a8d5e1d5ebf1e7f3f686b4ceabcbdd428bb31a50813e8bb24299b8cee5ed4fabc249a9c071bccedaedf28cb7d0d6e6efe1edf39fc3d85d9ebfafcedfc4dde896bfd5a3ccdc97c8d94193b60e232844a6be6fbbcda2d3df0102035895ba3685afacd5e169a3c3a3c7db589cbdbad8e5b4d6e38fc0d5081a2a67b0c73f87b1479dbbbee0e936869ac8e5ec13303770bbcd3f9eb5d1e9ef3f9cb37fc2d2dfebf27cadcacee1eb1d5b9577aac866a8c45798bbb0d6e292c3d68cbbd2e3eff4d3e6ee17384029667440a0b83b82ae72a4c44b95b84085b172aec9040d1561adc517467293c7d8050f191d58908cc2d552a2bf1641674e9ebd4c8fb660a4c24da1bd21609812385e86c3d454aac20a1f343a91a636879b37889c2c6d7d2b6c7c37899d3a90a5132f367bb4cc4f99bb3481ad02080d00f08df900000009704859730000038a0000038a01a78cf51f000007ab4944415478daeddb077014551807f00f41123b4a5183512902022245040105298a221a011185a08815c503044d72b9d4cbe5124c4f4840538809a41243ef2df41e8a1105bb021654b09719ef7dbbefe5eef66d6edbe5c699fc662ef9b2fbf6edffb6676f0f821cd67cf4f12f07fc1ad581bf3efe680d9937385e2bfef4f389df560801f69cf2f391537f93002bf6f9f9ccbe158e00bbfc7c685710ecf1f3a93df0bb6f03fc01bffa36c02ed8e7db00078095d0a8ea67db14a029405380a6004d019a02680eb0d292929d1997941497999d6269ec0096e8f8a5267f27a6a5f1d196c60ab03731d59f2bd5b6cafb01ecabdff56fc0bbabed5e0d605968f2f7c0b4d0e2b500113b43eae7b3df169593604f0348b327e444d9f6d7270b8db77b2580392992ce226c514ab1fbe8e2944561747c6494d9f800abe68bbd87dbac726dacb670b1d17cabc101562ea23d4737f8e6ccd162ce90d52b8d0c90bc5b7cf7991e97ad394e5c0abb8b8c0b6011d66e882d59c9069e9c286cab6116a30224c4081d66293dca5885c0a909c604d81b8bdded4c537ea04ddb8993c4ee35224016ee7d2171ea4e360b7035c426e80f60c1e56f3aa8f674978d47a6188bde004578e88f5ca2fe8cbf04975c5891be002bdfc3f76f050d96e032d8ad2f4014aeff6c6d573d3fe396b8404f006ba87c170a60fcd02ced01ccb83fc76bbff28bc7a3b75973007c076169da03a485c92d41450122c8761c62051dace4701069d7180017a04ddfe577a2cc4a5412c042b6c098227d0192c9712c344253001b099fa9f73f904cd2cb422d01ece438926ad61bc04caee14d760d019248f438d06d01e9274a4300726d155eac3f4031b9429aaf3e8095bfee3458487aca521d803b99b66301e969bdea0061bc05a70daf2b8f012248ec45c604c04bfa08950170f74d3126400ae92b5a650072180e2d3626401a39a426aa0cb0d431cd7ea3eec7bce3e8ec1d950122f59f875ccf48b1ea02d8755d0971af2becaa022c2193e418152087f4b64a55806c324982510112486f07550588e6ecbada59a4fba1a70071649222a302244b4fac9e02e0b9d86c540033e92de9ff15005741b20f57016e84161f6e843edf0d7d7e20b273af24751d8a933d07e888fcf027b92f64eba85327113919857772d19e0256b936c0d3712765ae9627748da7e3f67c20331c2f48cced0d61c60b12d761ad2960151b3791c0bb1b2913ddb4d6042fc97e761dd6070507074330d5c7c50532d1ea3e6abc22072f4a2fbcece20ad11c984305bbc26be9608e2b54c3aedc86b1d9d607706bb19ec4defe3acf5dea6cc72bfcbbe6b8789b82a9543b5738d989760638417afad2510c77d29702560d7753466e4fec182e67aaacbeae76907f4ecbdc06f67d840256b937a926c1bf7e44de033c5fbe977ed675c8d7a49f6af10f3651730ac4dfb3673777731e6f5014365787dcd9ad761e50883728ce3b0de946cca68055dddce1ba3bdb4d9542bc415c4dcaae820ff07fe3aeee6652c02a499b7378936a47d786cd74b5056fcf56633dde01b780d073e34533693198025691c10fb9d88c3bc2431e0d76528877b7fddfa77f63a02d8325e652c0aa9e12dfe18dca633d55a10984bf70678efdae8bc4640a58c5c6b1487371fd8515ce5580753379b99880d485f869c3d6b1cc645a8ca48055923663c7764927d32f731af2a4023481a35c468a935d464acda28055bcf1c7f076fdd659ce867844130cc12568fac131e82677632860d54d3c5bf1038b7f642696b3fc2426c0f7ef5fc76df22605ac9a221a33c519ee09a19f4f71759b071927d967e95bf82d5a51c02a7eabe51fe2767cac953a2c417a06bf412f0ac88f36442fbe7ff1790dd3e7bdd4c928133ebafcd46d781bd1040a58d546c626fce030a44e3ae6ca06d489cf3a6c9419cf0920dbd70fc247b79b17bf2135816ff166b60d6c9cc1f52a05ac9ad142ce26e1a999b28a160a557c283ccb813fabb84d7a53c02a32f855be4f850e432a339e5220a35258fc659bf038e67fbc37c74b14b0aa7703f2855dda3f2677dd500fd695880f302ccb1f9a5f4a8a725eb3400a5845830472e58a4fc9c4542d0e6cc0e2aa18f1299bc3f827590647790da711010e10404d6b5845297d8825afe23e0ed245451e7d88a57493d0694de591ba0027d302dc816488b48d20b024966ed987ca37ac731fbd6e4379191d1f9e3badbf52308e7adcd538a9fcbcfaa7954c47f24a361cffbea67fff9aef8f6f28c93be2342a2f7f9c72309aba5d81fc8d919e1ee58adc982f33f1682e18ad4e4dd5a186667fa8aae60e75c0f1ea871e566a6d793a7feee9e56bb1413f35c05383113c9f1dad2c0d779e777869e5d1cf46283148703705ac12c70ca24deaddcd777aed2787734b4a720f7fb2f6b474eccd0a81a256cfcbba5f1db1fd83f5e04165ae33580f0a5885c3870d1b465e2af550ac7ec63d4609609472cfc9bb4121d6f07a0a582569c371bd5e93246012cfe55ed781820e067a5ade0037032960d500e51e933750a1b7286095b4d1358d011cafb6e8599eb6066b2601cdbce1198fba5320fe9e37afbb06f768368f0256dd68b017e5b574023fb6f49ece9efd08059d957941de253a14c0b7ca1b5fe505dfc236565fe60bdb20a8e0d246f21a474110047d73e6b55b0df4a81a67be215ffdde567ba76ef76a52bb4df8f2fb175f3da1cc2d069a3e7dfa575f88dfbe0f5a73f1a782dae932aef58ada829f2ee2d7ffff03c925d1f6a229fd880000000049454e44ae426082";
            return new Icon(mime, 128, 128, 8, name, hexdata);
        }
        public static Icon tidalIcon() {
            String name = "tidal.png", mime = "image/png", hexdata = "89504e470d0a1a0a0000000d4948445200000080000000800803000000f4e091f900000300504c54450101018b8b8b373737c9c9c9515151e7e7e71717179f9f9f5f5f5fd7d7d7232323f5f5f5a9a9a9454545959595595959dfdfdf090909656565fbfbfb1d1d1d292929afafaf4b4b4b050505d3d3d3555555a5a5a5dbdbdb9d9d9d9191913f3f3ff1f1f1636363272727f9f9f9adadad9999995d5d5de3e3e3696969ffffff2121214f4f4f030303393939cfcfcf5353531b1b1ba1a1a1616161d9d9d9252525f7f7f7ababab4747479797975b5b5be1e1e10d0d0d676767fdfdfd1f1f1f2b2b2bb1b1b14d4d4d070707d5d5d5575757a7a7a7dddddd939393f3f3f3000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000edf693a90000010074524e53ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff00ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff8399504600000009704859730000038a0000038a01a78cf51f000002ec49444154789ced997d53da4010c6536ad510a940600445aa17ac7348918ea58d8e688d14f8fe9fa87709904bb20bcdcb5ca633fbfbf799e379767393bb0d864110044110044110044110044110c45e1a4b868bc707b8c6965e21febff9531b13af67d37b4cfbd1e337a3fcfede1fcef97b0bf1b739c712b4eb62e149ee1e347e72496f0889cfb6d49c73481b3ef80b8f3af9fcbd0b1e60023d68da81660309d862bd7090ab07ebfa25f52ae62f7a708afae74bd038e11c4d10fa8b04f3a826f65fc8a091d5df1b70955e24c1dc56b5e99daab5ba9185df33ee83983fe70b25c1a31dd5d4a730ecc516667b0a097f35c1573baed9db04d5b87fb604cafe0ba933b87e3fc163a0b59f8085e91300f54b8277e229e02f125ca3fee91380f5fb3d1009ce417f91a089faa74dd039427e46bc955fdea698367b1e2e308d5fa439172a0efa3bfc431dd7ba7d5c9b7d49d382330bfb9dcb11bbc5b4f1c43fba60ff661a7f3c813c60b104e343f1f02e61cd414f6d34c10af3176f5a30c17822b5d1e762fce11e6c2e180cd8ebb27e2c81b3e3de94a607ee76235713bb3da81f4e90cd3fd90357d1e20936f54309a619fde33d7023da8ba96a1f0f552d9a207a52a64c6061fee2cc35317f91e026d4acb7ecfe6a0ffa891759eb1df35713586779fcc31e2c016d9320e91f2658fdcae7bf49d007b5e0e603f98b046e31fe8671e7c8f72facc9bb77179919e4819667ff85d45670fd924917ae5f327257b522fcc5d9b8e320ad7cc3b54ea518ff5d0ccd5b746ed44155bc0bca4cc0fcfb6f7909d8fafe5d5602b6bdff979340993f4b49c022f3cf27ed0958ec3ea03b41dc5f778236307fe84c00cf5ffa12bc22f39fae0498bf48f0aac3df33317fce1f0af934ba8f63643a17f3f97cffea22c0be0f1473fff9a704e0f4eee4ba7fa74c00f4405ffd7e82440f1cadfec9047aeb97dc479e4296f9bfc80459e7ef9c099c32eb976cbe97da89aff5ba08be9897e72fe64631b95adaf7bf4aedaa5c7fc33800ffb1220882200882200882200882f89ff80b10cc177a788370ac0000000049454e44ae426082";
            return new Icon(mime, 128, 128, 8, name, hexdata);
        }
        public static Icon tuneInIcon() {
            String name = "tunein.png", mime = "image/png", hexdata = "89504e470d0a1a0a0000000d4948445200000080000000800803000000f4e091f900000300504c5445ffffff474755a7a7a9fdfefea1a1a3848489fdfcfc646478fefefebbbbbffdfdfdf7f8f84a4a58fefffffafafafcfbfcf5f5f6f3f3f4ececedefefeff9f9fa4c4c5b525262f0f0f14e4e5d565565921631e3e3e35858694646535e5e7150506080142a9816325d5c6fe4e4e4e9eaeaf1f1f1e7e7e8941632ebebeb7e1428e8e8e9434248dededef4f4f54a4a56791427454552e3e2e66b12225b5b6cededee901630dfdfdfd8d6dbe1e1e15a5a6adadada7b14286f142267122085162cfcfafb9b1634e8e9eb731425dcdcdcf9f9f98b162ff7f6f6757485fefefdd4d4d37614279b9aa6e5e5e8220c0ff2f2f3dedde2606073e6e6e6c59aa0d9d9d9961632d0d0d0d7d7d6616175565668868594545464b4b3bbd8d8d88e162f88162c707082f7f7f6acaab2faf6f64b4b5ad5d4d599989eecd9daf3e8e8dcdadee1e0e38f8e9a5e5e6c7214235c0f1c675053d2d1d18d8c9597454ed7d7d8a09fa4a6a4a9dddcdf7272827a7987fbf3f3d0cfd39f9ea994444d9797a27f7e8c6c6b7973717ce2a9b160121ed3d1d68b899152525eede0e094939e6f6e7fe8d5d669687b9c2f42530f1968677364121e330e11120709636376afadb4656579b3b0b7cdcdcf6463714f0e16bbbac2b8b6bdc6c5cba73448c2999ecda2a7a3a2a5a01836aaa8ae3d3d4a590f1bf8f3f3a6a5ada8a7b0656578af7178992f40e8d9daefeaeb82818df6f0f0bc9a9ebc7880dd5b7176767f3a0f141d090cc2878e9c3b498a2e3cbe91968b2c3af2e4e4b68e93dcbabce9e6e7bfbdc2a74454726d729d4551685f63d8a6aba94c59470f16ac183abc1a40cd566a4b0f16400e15504f5cb57b81a969718d1a305f484bcfadb07f28344c393d863c43646475e5d0d2852234b36e77dad8dce2c5c8d2c6ca9b253ca4253edcd4d7f3eeeec27881b23f52cf1a47420f16545457a15c66a658618e4048dccdcf5741447428317a353cd3979da2a0a5e3dadcc87e87e9e1e28e7477b7515fc81a45c254643f33372e292b7f7e8287868e902739512c327b5b616f272f872a39b19b9ed0818c3c2f32bbbbbec2b0b55d56620fff2b77000000097048597300000b1300000b1301009a9c1800000a384944415478daedda795c13671a07f0a1d9ea3431992488a9f5586c4808a948c110902b1c01e4d8502bba6b150c5daa1cb25a0559b9ac560515eb16c593c216ef6badb7d65b77db6abdaf7a6eeddddd6ebbdbee7df4f3d9e779df379901548a6dd73f767e7f64e67d3333cff77d33990ca3dce1af1f7990f933f730cf3dc83c240364800c9001324006c80019200364800c9001324006c80019c06d0db5faea54c2ff9031b475fcecf51f9edefbf9e72fdaf987b85faea92d1f5534a72a63d5e8e5d30a0a332d5ae1fbaaec183ffbc2be9527d6bef7fcc5e890c498d8194bbefa1a00dddb64cdd8515515794b974768388dde100c53f3ade78677e090af346dbfb4233c2739393737cedf3f283a7d42d88292379f78a53dc093b1562e14a7a62aa3c2c10e146c5029bb5abcf542d3f61397dedf1148f358382150414cec8257171ebc1780adf664071b9d5a849f530ac7b9f4069d5bf30d34ad279373c2c3a17276f68001d9d9b082023a0721893005db9ee80a80b452ad9c22a3616cf5a43915beec0d5f97f3ce187e17d47f2c108ac793000208396f57be7ff2c4ae9d3005337e749f00b2d6b09f95193bb5a8627502c7879a6d069d56e5507a4e9bd6bfd2faf1f1cdcdd7aead5871e02a08c2c3d7d5c17bcf5686c059008041e5a9a9a953c7d6367419d0bdbc27036023821346e1395c3da9aa6275ded27c9c9ed3c930ff57e7ad3870ebf8ad7d75b3370ddd1e8f8275eb29203106010ff3bce07659428b58b98d5545d520aab6740e6818dd01206614bcf3740e7cfefba0f091e37ffa396e5ab70205ebc621e0793c0d09801ebe82edb8941c5350f19d03bad7aa3a01e007301e565ef8f56f0880fbb4395e02981076370049e78086e59d01020307b4018c8329089c4701f83df89680eee54207c05c4c43c31a06c8a6803ffe8a02badd6c1e907d6740c62f68ba04e8beac3d20d5acd1e9432f4f5bbe9801e209e0b70cc05db9167f37407f9a655e40e18f693c8045a435b50da056d91e9020b90edc01d0ede6dd00558fd348008ce464ed9749abd60c80a720e7abf11536e76b71653200c0d71900ce82bb0186d08c16018ce405901602aa50b266f979784d75717c0d36f339612338e62e5b3c33a22c2b2b936f7f0ea8d5ea3d4ab5dab10500b0de0130a72f8d04c0481e401e69d564026030e47c59062e56f1fc5c5c02a0fa716ffa4f15bc00a806df82568542f1e91e78b97275de7a58a47400f4a65924027e42a3f200486b2e00e6a0e4a9b2cbc5b068d4f1f5d89c0980c1626a1900ae03500d014aa5f2df47ba2995cf6e595707ebad9541216dae03737ad148008ce40590563d0270a5b84cb11a97ab85465c20a0af981a07bb1266ef816a7025dc2408c267b7c6c1eb851d75f0da5ad9ee4a58f4431a1190c5481e400b6911c03390c1659c6f312c7b6736621300e530417d6b6a6aea1b1b8b6b0920192e857ba0da91e35fdcd068349f356f776a349b2ed5c1faa60e8047695e16018ce4f9d55d4d5a8d002842c990328e9f822b15c5f88a0070d45fb659871596455c262721fe1acf866a4dcd5f6c50a95437e30fcc86c5be3a78b9e1f935f40026f9d1888042465ac6b658455afd118092be65f829c1cae05ed89c06009c20b3e46bb832190458b229fee806ad56bb65c080d3b0b881eb1b2ad9fd8017f0531a1190c048bd4bcdbe105b356915230025bd0be01290f7a82700d80a8bc636805c10ac0f0e0e6eca3efaba4ea7db121878f40f3a9a0d1f2486c59648013d68f2bcbbebfc7a48e2c75a35264e4166eb9902bc4feccb947e08405f59b0569b92a25239e1b82be3727393d7bb5caea7a1b0c160d802f784bb0c34af7f302176c6abdb24001f1a11e09cdee30ed9c8734a829d5540ce4c4f3f026002fd8614d7d7d44c2f2fdf988980b8b8e43a98bd95e10722f57afddaf09c9c43bfd79318cfc12de17c09e0c50e007e914fc7cc9ac9016010840212660da201401b702f384536fb83e0bac562590975131212d6c22df1db4d092485e76002964801fd684400a7d9da11b051030082a5002e6f107d6304000649328b00fcfde33eccccccdc957ce87a6868e85abc257fcf1e8a29380713f0c64209e0499a16c94964f94bbfb6f1991ec0b503f42c16016da60a01d141fefeef646565edcd3d940f8bb5b93023717bb330d73f2999bfe4dd4e009c728a9fcf939ef4f379eb391de925b3f55601fb8df221b60e00787b730808de898888d81b57898b93f0f780bf7fe54c588d98f6c9fc25c75e93001e798e665a9b3b7b65c022eccc9832e577af94eeb7d03f1bf9fd5320a536ba89aaa574554b4b8b95532ec2ad20a59816b87e6d4e4c0f89fee7eeddbb2ffac7eddeb973e745f87b24283afacc99331f7ffc8f9225c7de7c4902b02f5e3c023231405a5fb08f60dd13d3d2d2f2871b35043010fbd2dc741bfd98316386474569397e32db307f24240aaee0ff8a4141505090bf27503f243d31260c4ec0f96fbcfb9a14108925605fbda47e4a14ab0c07a46522b12a1f895d632840698f4a4a1a38d0eee6f8a434ac8c9b454525d9c13a31368c10a21111848367e517b0fa2f2d14ff03839155b149c61f95962fd6863a4903ed56d89c378ec41e7a9fe06b8fc4f45171bc9d6d061ce80080f07710c44c484c4f0f21494f87f2387c38ff8e91fab74bbd00f370bab74104e8478e1c8ebd4949e4a058a98f11c6ad1e865d76f27108c63e46c830b313260685742ba3d18c3f87c3ff36bfa464c682d8307440a03a0cbf04864fea6ffb2a4d7c4463257bdb234de28528928d9a8cb10f2d34cca6e6d4565285004cc3cc66b3d56a0dd0800b37824680c5a2d7fb921376f2a4e9070f1e3c7cf8f0cfbc3975ead4471f9d3d7bf6cbff7c797ba4e419919e55d149ce4056da482a049042561bcfa9f546cf10790bbc61c1820008004cc03d9eaff0f057a0a6a74a6b32d9ace6ccc232a343fa90ca4607680e16019174d056ad00bbf2434da4128c4c6dc3510720400ba56d185f077403c62674f521950760a2030cd08a8f74cc7476dd9eef04296452726a930529504a800e8309a303972fbc6f52de2fc0851f1d1cd62dce8095762958db6dc05a3a00b808050029d0e172ea74f0930f00136ca083d982bb50a5b2cb001d9d4b5f09804dafe7718313ef2382b5700e04c3efb9c925703c29cda768dd6e37b88275a40db73b296e7797015a9b818cd029026cb4cb03d0c091a1143453886428f6a4b81d9cca0df71f304f6e5a1ae2746aba0c709b5c2e1ca2b8a792f57800021c99dee9a8a844896d959ad36000e0c426d48638842e035474f2b40e11c07abc0027393834354871f20e6c422587c321e0a35602210da15bd7cf01279d3cb7481fca7abc203cb8032b398844419af806460d4202e1e14fb1fbf9166870501011c0d30eef67a2c081914add4869d2c2bd1518dc8141eeef6b2868e80c2a44009b516f1b8faf504005a5a0a421750900ebe2f7afab0f7645001b95e4b139dfeed3e4c948794251b0b4196fd726bf3d0026980c4a04a8d930bd6d2ca066149ebf9f72f7042895edc7c446d971afefa27247009d605e0af8ae86f98d006af5f75debae8036a396ffd54c06c80019200364800c9001324006c80019200364800c9001324006c80019f07f08b8fd83079afaff027fc7ab835b0350a80000000049454e44ae426082";
            return new Icon(mime, 128, 128, 8, name, hexdata);
        }
    }

    /**
     * Exceptions are swallowed, so when service or device construction fails the manager is left
     * with its templates but a null rootDevice. Callers such as restoreAccounts check for that
     * before adding accounts.
     */
    public TorleniaManager(String ROOT_IP) {
        // The templates are filled before the try block, so getDefaultAccount works even if
        // building the root device later fails.
        for (Type type: Type.values()) {
            defaultAccounts.put(type, new ServiceAccount(type));
        }

        rootDevice = null;
        try {
            Action[] actions = new Action[] {
                    new AuthenticateAction()
            };
            List<StateVariable> variables = new ArrayList<StateVariable>();
            // Gives each action argument a STRING state variable named after the argument's
            // related state variable. Two arguments that name the same variable would therefore
            // add two entries.
            for (Action action : actions) {
                for (ActionArgument argument : action.getArguments()) {
                    StateVariable stateVariable = new StateVariable(argument.getRelatedStateVariableName(), new StateVariableTypeDetails(Datatype.Builtin.STRING.getDatatype()));
                    variables.add(stateVariable);
                }
            }

            // An action list with no arguments yields null rather than an empty array, and that
            // null is handed to the service constructor.
            StateVariable[] stateVariables = !variables.isEmpty() ? variables.toArray(new StateVariable[variables.size()]) : null;
            // The authentication service is addressed at the "/authentication" path under the base
            // URL.
            AuthenticatedService aservice = new AuthenticatedService(
                    new UDAServiceType("Authenticate"   , 1),
                    new UDAServiceId("Authenticate"),
                    URI.create(urlFor("/authentication")),
                    actions, stateVariables);

            // actions and variables are reassigned for the second service. The fresh ArrayList
            // keeps the authentication variables out of the request-directory service.
            actions = new Action[] {
                    new RequestAction()
            };
            variables = new ArrayList<StateVariable>();
            for (Action action : actions) {
                for (ActionArgument argument : action.getArguments()) {
                    StateVariable stateVariable = new StateVariable(argument.getRelatedStateVariableName(), new StateVariableTypeDetails(Datatype.Builtin.STRING.getDatatype()));
                    variables.add(stateVariable);
                }
            }

            stateVariables = !variables.isEmpty() ? variables.toArray(new StateVariable[variables.size()]) : null;
            // The request-directory service points at the bare base URL and is given a null fourth
            // argument, which createDevice's content services fill with a search URI.
            TorleniaService rservice = new BrowsableService(
                    new UDAServiceType("RequestDirectory", 1),
                    new UDAServiceId("RequestDirectory"),
                    URI.create(urlFor("")),
                    null,
                    actions, stateVariables);

            // A random UUID is generated for each constructor call, so the root device's UDN
            // differs every time a manager is built. ROOT_IP is passed as the DeviceDetails
            // argument that follows the model details.
            rootDevice = new TorleniaDevice(new TorleniaDeviceIdentity(
                    new UDN(UUID.randomUUID()),
                    new URL(urlFor(""))),
                    new UDADeviceType("TorleniaRoot", 1),
                    new DeviceDetails("Torlenia", new ManufacturerDetails("Example Audio", "http://vendor.example/"), new ModelDetails("Example Control", "Example remote control for Android", "2.3.1742", "http://vendor.example/"), ROOT_IP, null),
                    null, new TorleniaService [] {
                    aservice,
                    rservice });
        } catch (Exception ex) {
        }
    }

    /**
     * Returns null without changing anything when an account of the same type is already held.
     * Otherwise it appends the account and returns the device built for it, which is also attached
     * under rootDevice, so rootDevice must be non-null.
     */
    public TorleniaDevice addAccount(TorleniaItem account) {
        for (Object item : accounts) {
            TorleniaItem remote = (TorleniaItem)item;
            // Type is compared first, so the equals check is only reached for accounts of a
            // different type.
            if (remote.getType() == account.getType())
                return null;                    // maximum of one per type
            else if (remote.equals(account))
                return null;
        }

        // ArrayList.add always returns true, so the device branch is taken after each successful
        // duplicate check.
        if (accounts.add(account)) {
            TorleniaDevice device = createDevice(account);
            rootDevice.addEmbeddedDevice(device);
            return device;
        }
        return null;
    }

    /**
     * Reads the template for the account's type and builds a MediaServer device holding a
     * content-directory service and a login service. Any exception, including a null template URL
     * passed to URI.create, makes it return null.
     */
    public TorleniaDevice createDevice(TorleniaItem account) {
        ServiceAccount defaultAccount = defaultAccounts.get(account.getType());
        // This call changes the passed-in account, so it happens even when device construction
        // later fails.
        account.setUrl(defaultAccount.hint);
        try {
            // Browse, Search and Request actions all go into the single content-directory service.
            Action[] actions = new Action[] {
                    new BrowseAction(),
                    new SearchAction(),
                    new RequestAction()
            };
            List<StateVariable> variables = new ArrayList<StateVariable>();
            for (Action action : actions) {
                for (ActionArgument argument : action.getArguments()) {
                    StateVariable stateVariable = new StateVariable(argument.getRelatedStateVariableName(), new StateVariableTypeDetails(Datatype.Builtin.STRING.getDatatype()));
                    variables.add(stateVariable);
                }
            }

            StateVariable[] stateVariables = !variables.isEmpty() ? variables.toArray(new StateVariable[variables.size()]) : null;
            // The base URL serves browsing and the search URL serves searching. For QOBUZ, for
            // example, these are the base plus "/qobuz" and the base plus "/qobuz/search".
            TorleniaService cservice = new BrowsableService(
                    new UDAServiceType("ContentDirectory", 1),
                    new UDAServiceId("ContentDirectory"),
                    URI.create(defaultAccount.baseUrl),
                    URI.create(defaultAccount.searchUrl),
                    actions, stateVariables);

            // The content-directory list is replaced by the login and logout actions, and a fresh
            // variable list is built so the two services do not share state variables.
            actions = new Action[] {
                    new LoginAction(),
                    new LogoutAction()
            };
            variables = new ArrayList<StateVariable>();
            for (Action action : actions) {
                for (ActionArgument argument : action.getArguments()) {
                    StateVariable stateVariable = new StateVariable(argument.getRelatedStateVariableName(), new StateVariableTypeDetails(Datatype.Builtin.STRING.getDatatype()));
                    variables.add(stateVariable);
                }
            }

            stateVariables = !variables.isEmpty() ? variables.toArray(new StateVariable[variables.size()]) : null;
            // The login and logout URLs are null-guarded because URI.create would throw on null.
            // loginScript is passed as it stands and is null for every type but TIDAL.
            TorleniaService lservice = new LoginService(
                    new UDAServiceType("Login", 1),
                    new UDAServiceId(defaultAccount.loginType),
                    defaultAccount.loginUrl != null ? URI.create(defaultAccount.loginUrl) : null,
                    defaultAccount.logoutUrl != null ? URI.create(defaultAccount.logoutUrl) : null,
                    defaultAccount.loginScript,
                    actions, stateVariables);

            // The identity is built from the account itself plus the base URL. findAccountByDevice
            // and findDevice both match through the account's uuid.
            TorleniaDevice device = new TorleniaDevice(new TorleniaDeviceIdentity(
                    account,
                    new URL(defaultAccount.baseUrl)),
                    new UDADeviceType("MediaServer", 1),
                    new DeviceDetails(defaultAccount.title),
                    new Icon[] {
                    new Icon(
                            defaultAccount.icon.getMimeType().toString(),
                            defaultAccount.icon.getWidth(),
                            defaultAccount.icon.getHeight(),
                            defaultAccount.icon.getDepth(),
                            defaultAccount.icon.getUri().toString(),
                            defaultAccount.icon.getData())}, new TorleniaService [] {
                    cservice,
                    lservice });
            return device;
        } catch (Exception ex) {
        }

        // Reached only when the try block throws. addAccount and addAccountFirst pass this result
        // on to addEmbeddedDevice.
        return null;
    }

    /**
     * Rebuilds accounts from the strings saveAccounts produces, then makes sure a RADIO account
     * exists. A null config skips the restore step but still runs the RADIO step.
     */
    public void restoreAccounts(Set <String> config) {
        if (config != null) {
            Map<String, String> items = new HashMap<String, String>();
            Iterator<String> iter = config.iterator();
            while (iter.hasNext()) {
                String keyVal = iter.next();
                // The split is limited to 2 parts, so only the first "=" separates key from value:
                // "Pass0=a=b" gives key "Pass0" and value "a=b". Strings without "=" are dropped.
                String[] data = keyVal.split("=", 2);
                if (data.length == 2) {
                    items.put(data[0], data[1]);
                }
            }

            // "Count" is parsed through Settings.parseIntOr with 0 as the fallback argument. Keys
            // at or beyond Count are never read, even if present.
            int count = Settings.parseIntOr(items.get("Count"), 0);
            for (int i = 0; i < count; ++i) {
                // Keys are formatted with Locale.US so the index digits match the ones
                // saveAccounts wrote with the same locale.
                String uuid = items.get(String.format(Locale.US, "UUID%d", i));
                if (uuid != null) {
                    // An entry is restored only when UUID, a known Type label, User and Pass are
                    // all present for its index. A gap at one index skips only that entry.
                    Type type = Type.fromLabel(items.get(String.format(Locale.US, "Type%d", i)));
                    if (type != Type.NONE) {
                        String user = items.get(String.format(Locale.US, "User%d", i));
                        if (user != null) {
                            String pass = items.get(String.format(Locale.US, "Pass%d", i));
                            if (pass != null) {
                                // The bandwidth-saver value is read from its own key and is not
                                // required for the entry to be restored.
                                boolean saver = Settings.parseBoolean(items.get(String.format(Locale.US, "OptionBandwidthSaver%d", i)));
                                // Checked inside the loop because addAccount dereferences
                                // rootDevice. When setup failed, nothing is added.
                                if (rootDevice != null) {
                                    // addAccount keeps the one-per-type rule, so when two saved
                                    // entries share a type only the lower index is restored.
                                    this.addAccount(new TorleniaItem(uuid, type, user, pass, saver));
                                }
                            }
                        }
                    }
                }
            }
        }
        // addAccountFirst returns null if a RADIO account was already restored. Otherwise the new
        // RADIO entry goes to index 0, ahead of the restored accounts.
        if (rootDevice != null) {   // if torlenia setup work
            // Only RADIO is set here. The rest of the item comes from the TorleniaItem constructor
            // that takes a single type.
            this.addAccountFirst(new TorleniaItem(TorleniaManager.Type.RADIO));     // make sure one radio exists (the default)
        }
    }

    // NB: returns null if not found
    public TorleniaItem findAccountByDevice(TorleniaDevice device) {
        // The cast requires a device built by this manager with an TorleniaDeviceIdentity.
        String uuid = device.getIdentity().getUdn().getIdentifierString();
        // Reads only the device's own identity, so this works whether or not the device is still
        // attached under rootDevice. It returns null when no account carries that uuid.
        return findAccountByUuid(uuid);
    }

    // NB: returns null if not found
    public TorleniaItem findAccountByUuid(String uuid) {
        // Linear scan that returns the first account whose uuid equals the argument. Because
        // accounts are at most one per type, the list stays short.
        for (Object item : accounts) {
            TorleniaItem acct = (TorleniaItem)item;
            if (acct.getUuid().equals(uuid)) {
                return acct;
            }
        }
        return null;
    }

    /**
     * List.toArray with a zero-length array allocates a new array, so changing the returned array
     * never changes accounts. The unmodifiable wrapper adds no protection to that copy.
     */
    public TorleniaItem[] getAccounts() {
        final List unmodifiableList = Collections.unmodifiableList(accounts);
        return (TorleniaItem[]) unmodifiableList.toArray(new TorleniaItem[0]);
    }

    /**
     * Null when the constructor's device setup threw.
     */
    public TorleniaDevice getRootDevice() {
        return rootDevice;
    }

    // NB: returns null if not found
    public TorleniaDevice findDevice(TorleniaItem item) {
        // A null item short-circuits before rootDevice is used. Otherwise the lookup needs a
        // non-null rootDevice.
        if (item == null)
        {
            return null;
        }

        // Builds a UDN from the item's uuid string, so only an embedded device whose identity
        // carries that same uuid is found.
        TorleniaDevice device = rootDevice.findEmbeddedDevice(new UDN(item.getUuid()));
        if (device == null)
        {
            return null;
        }
        return device;
    }

    /**
     * Returns the template filled in the constructor. It is non-null for every Type value and null
     * only for a null argument.
     */
    public ServiceAccount getDefaultAccount(Type type) {
        return defaultAccounts.get(type);
    }

    /**
     * Applies the same one-per-type and equality checks as addAccount, but inserts at index 0 so
     * the account comes first in getAccounts and in the indices saveAccounts writes.
     */
    public TorleniaDevice addAccountFirst(TorleniaItem account) {
        for (Object item : accounts) {
            TorleniaItem remote = (TorleniaItem)item;
            if (remote.getType() == account.getType())
                return null;                    // maximum of one per type
            else if (remote.equals(account))
                return null;
        }

        // List.add(int, E) returns nothing, so unlike addAccount there is no result to test.
        // Insertion at 0 shifts every existing account's index up by one.
        accounts.add(0, account);
        TorleniaDevice device = createDevice(account);
        rootDevice.addEmbeddedDevice(device);
        return device;
    }

    /**
     * Detaches the device first, then drops the account whose uuid matches the device identity.
     * The lookup does not depend on the device still being attached, so the order of the two steps
     * is harmless.
     */
    public boolean removeDevice(TorleniaDevice device) {
        rootDevice.removeEmbeddedDevice(device);

        TorleniaItem account = this.findAccountByDevice(device);
        if (account != null) {
            // ArrayList.remove(Object) removes the first element equal to the found account, which
            // is that same entry.
            this.accounts.remove(account);
        }
        // Returns true even when no matching account was found in the list.
        return true;
    }

    /**
     * Writes "Count=n" plus five index-numbered keys per account, which restoreAccounts reads
     * back. A HashSet keeps no order, so list order survives only through the numbers in the keys.
     */
    public Set <String> saveAccounts() {
        Set <String> returned = new HashSet<String>();
        // Example: a RADIO account at index 0 and a TIDAL account at index 1 give "Count=2",
        // "Type0=Radio" and "Type1=TIDAL", each with its matching UUID, User, Pass and
        // OptionBandwidthSaver keys.
        returned.add(String.format(Locale.US, "Count=%d", this.accounts.size()));
        for (int i = 0; i < this.accounts.size(); i++) {
            TorleniaItem ai = (TorleniaItem) this.accounts.get(i);
            returned.add(String.format(Locale.US, "UUID%d=%s", i, ai.getUuid()));
            // %s uses Type.toString, which is the label, so Type.fromLabel can map the value back
            // during restore.
            returned.add(String.format(Locale.US, "Type%d=%s", i, ai.getType()));
            // User holds getTitle and Pass holds getSubtitle, and restoreAccounts passes them back
            // in that same order to the TorleniaItem constructor.
            returned.add(String.format(Locale.US, "User%d=%s", i, ai.getTitle()));
            returned.add(String.format(Locale.US, "Pass%d=%s", i, ai.getSubtitle()));
            // %b writes "true" or "false" from isEnabled, and restoreAccounts reads it back under
            // the same OptionBandwidthSaver key.
            returned.add(String.format(Locale.US, "OptionBandwidthSaver%d=%b", i, ai.isEnabled()));
        }

        return returned;
    }
}
