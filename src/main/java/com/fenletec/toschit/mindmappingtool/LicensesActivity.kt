/*
 * Shows one of three HTML documents in a WebView and picks which one from the string extra "type"
 * on the starting Intent. The terms-of-use and privacy-policy texts are built into the class as
 * string properties. Any other value, or no extra at all, loads a third-party list read from a raw
 * resource. Each document is turned into bytes, Base64-encoded and passed to loadData, and only
 * after that a dialog appears stating that the page is an offline copy. The action-bar up arrow is
 * switched on in onCreate and handled in onOptionsItemSelected, which closes the screen.
 */
package com.fenletec.toschit.mindmappingtool

import android.os.Bundle
import android.util.Base64
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.fenletec.toschit.mindmappingtool.databinding.ActivityLicensesBinding

/**
 * Screen with one WebView whose content is chosen once, in onCreate. The embedded texts are fixed
 * at build time, so changing either document means editing the string properties below; the
 * third-party list can be changed through its raw resource alone. The screen keeps no state
 * between launches beyond what each new instance builds again in onCreate.
 */
class LicensesActivity : AppCompatActivity() {
    /**
     * Generated view binding for the layout that holds the WebView. It is lateinit because the
     * layout cannot be inflated until onCreate runs. Any read before the assignment in onCreate
     * throws UninitializedPropertyAccessException, so code added to this class must not touch
     * binding from a constructor or property initializer.
     */
    private lateinit var binding: ActivityLicensesBinding
    /**
     * HTML fragment shown when "type" is "termsOfUse". It is a single body element built from
     * literal pieces joined with +, so each piece must end with "\n" or a space when the next
     * piece should not run into it. Double quotes inside attributes are escaped as \" because the
     * whole text is one Kotlin string. The text holds non-ASCII characters such as typographic
     * quotes, which is why its branch in onCreate sends the bytes with an explicit UTF-8 charset.
     * Edits must keep the tags balanced, because the WebView renders whatever markup results and
     * reports no error.
     */
    private val termsOfUse =
        "<body>\n" +
                "    <p>Last modified: December 25, 2020 <br/>Notice: In the event of deviations, the version that\n" +
                "     can be found on the website (https://mindmaps.example/appprivacy) always applies.</p>\n" +
                "    <h2>Terms of Use</h2>\n" +
                "    <h3>Agreement to terms</h3>\n" +
                "    <p>\n" +
                "        These Terms of Use constitute a legally binding agreement made between you,\n" +
                "        whether personally or on behalf of an entity (“you”) and Example Software\n" +
                "        (“Company”, ”we”, “us” or “our”), concerning your access to and use of the\n" +
                "        mobile application Entendring: Mind-Mapping, as well as any other media form,\n" +
                "        media channel, mobile website or website related, linked, or otherwise\n" +
                "        connected thereto (COLLECTIVELY, THE \"SERVICE\") (this page belongs to it).\n" +
                "        You agree that by accessing the Service, you have read, understood, and\n" +
                "        agreed to be bound by all of these Terms of Use. IF YOU DO NOT AGREE WITH\n" +
                "        ALL OF THESE TERMS OF USE, THEN YOU ARE EXPRESSLY PROHIBITED FROM USING THE\n" +
                "        SERVICE AND YOU MUST DISCONTINUE USE IMMEDIATELY.\n" +
                "    </p>\n" +
                "    <p>\n" +
                "        Supplemental terms and conditions or documents that may be posted on the\n" +
                "        Site from time to time are hereby expressly incorporated herein by\n" +
                "        reference. We reserve the right, in our sole discretion, to make changes or\n" +
                "        modifications to these Terms of Use at any time and for any reason. We will\n" +
                "        alert you about any changes by updating the “Last updated” date of these\n" +
                "        Terms of Use, and you waive any right to receive specific notice of each\n" +
                "        such change. You may receive a notification in the Service, but it is your\n" +
                "        responsibility to periodically review these Terms of Use to stay informed\n" +
                "        of updates. You will be subject to and will be deemed to have been made\n" +
                "        aware of and to have accepted, the changes in any revised Terms of Use by\n" +
                "        your continued use of the Service after the date such revised Terms of Use\n" +
                "        are posted.\n" +
                "    </p>\n" +
                "    <p>\n" +
                "        The information provided on the Service is not intended for distribution to\n" +
                "        or use by any person or entity in any jurisdiction or country where such\n" +
                "        distribution or use would be contrary to law or regulation or which would\n" +
                "        subject us to any registration requirement within such jurisdiction or\n" +
                "        country. Accordingly, those persons who choose to use this service from\n" +
                "        other locations do so on their own initiative and are solely responsible\n" +
                "        for compliance with local laws, if and to the extent local laws are\n" +
                "        applicable.\n" +
                "    </p>\n" +
                "    <p>\n" +
                "        The Service is intended for users who are at least 13 years of age. All\n" +
                "        users who are minors in the jurisdiction in which they reside (generally\n" +
                "        under the age of 18) must have the permission of, and be directly\n" +
                "        supervised by, their parent or guardian to use the Service. If you are a\n" +
                "        minor, you must have your parent or guardian read and agree to these Terms\n" +
                "        of Use prior to you using the Service.\n" +
                "    </p>\n" +
                "    <h2>\n" +
                "        User Representations\n" +
                "    </h2>\n" +
                "    <p style=\"margin-bottom: 6px;\">\n" +
                "        By using this Service, you represent and warrant that:\n" +
                "    </p>\n" +
                "    <ol style=\"margin-top: 0px\">\n" +
                "        <li>You have the legal capacity and you agree to comply with these Terms of Use</li>\n" +
                "        <li>\n" +
                "            If you are under the age of 13, you do not use the online menu\n" +
                "        </li>\n" +
                "        <li>\n" +
                "            You are not a minor in the jurisdiction in which you reside, or if a\n" +
                "            minor, you have received parental permission to use the Service\n" +
                "        </li>\n" +
                "        <li>\n" +
                "            You will not use the Service for any illegal or unauthorized purpose\n" +
                "        </li>\n" +
                "        <li>\n" +
                "            You will not access any online feature or map through automated or\n" +
                "            non-human means, whether through a bot, script or otherwise\n" +
                "        </li>\n" +
                "        <li>\n" +
                "            Your use of the Service will not violate any applicable law or\n" +
                "            regulation\n" +
                "        </li>\n" +
                "        <li>\n" +
                "            You use your own account, not an account from another person, even if you\n" +
                "            have the permission of the owner of this account\n" +
                "        </li>\n" +
                "    </ol>\n" +
                "    <p>\n" +
                "        If you violate any of this, or I/ we have a suspicion that you violate any\n" +
                "        of this, we have the right to suspend or terminate your account and refuse\n" +
                "        any and all current or future use of the Service (or any portion thereof).\n" +
                "    </p>\n" +
                "    <h3>\n" +
                "        Prohibited Activities\n" +
                "    </h3>\n" +
                "    <p>\n" +
                "        You may not access or use the Service for any purpose other than that for\n" +
                "        which we make the Service available. The Service may not be used in\n" +
                "        connection with any commercial endeavors except those that are specifically\n" +
                "        endorsed or approved by us.\n" +
                "    </p>\n" +
                "    <p style=\"margin-bottom: 6px;\">\n" +
                "        As a user of this Service, you agree not to:\n" +
                "    </p>\n" +
                "    <ol style=\"margin-top: 0px\">\n" +
                "        <li>\n" +
                "            Systematically retrieve data or other content from the Service to create\n" +
                "            or compile, directly or indirectly, a collection, compilation, database, or\n" +
                "            directory without written permission from us.\n" +
                "        </li>\n" +
                "        <li>\n" +
                "            Make any unauthorized use of the Service, including collecting usernames and/or email addresses of users by\n" +
                "            electronic or other means for the purpose of sending unsolicited email, or creating user accounts / sending\n" +
                "            contact messages by automated means or under false pretenses.\n" +
                "        </li>\n" +
                "        <li>\n" +
                "            Use the Service to advertise or offer to sell goods and services.\n" +
                "        </li>\n" +
                "        <li>\n" +
                "            Circumvent, disable, or otherwise interfere with security-related\n" +
                "            features of the Service, including features that prevent or restrict the\n" +
                "            use or copying of any Content or enforce limitations on the use of the\n" +
                "            Service/ a map and/or the Content contained therein.\n" +
                "        </li>\n" +
                "        <li>\n" +
                "            Engage in any automated use of the system, such as using scripts to send\n" +
                "            comments or messages, or using any data mining, robots, or similar data\n" +
                "            gathering and extraction tools.\n" +
                "        </li>\n" +
                "        <li>\n" +
                "            Upload or transmit (or attempt to upload or to transmit) viruses, Trojan\n" +
                "            horses, or other material, including excessive use of capital letters and\n" +
                "            spamming (continuous posting of repetitive text), that interferes with any\n" +
                "            party’s uninterrupted use and enjoyment of the Service or modifies,\n" +
                "            impairs, disrupts, alters, or interferes with the use, features, functions,\n" +
                "            operation, or maintenance of the Service.\n" +
                "        </li>\n" +
                "    </ol>\n" +
                "    <h3>\n" +
                "        Intellectual property rights\n" +
                "    </h3>\n" +
                "    <p>\n" +
                "        All intellectual property in the Service (except for Google Play and the Google Play logo which are trademarks\n" +
                "        of Google LLC,\n" +
                "        and User Generated contributions, as defined below) is owned by us or our licensors,\n" +
                "        which includes materials protected by copyright, trademark, or patent laws. All\n" +
                "        trademarks, service marks and trade names are owned, registered and/or\n" +
                "        licensed by us. All content in the Service (except for User Generated\n" +
                "        Content, as defined below), including but not limited to text, software,\n" +
                "        code, designs, graphics, photos, sounds, music, videos, applications,\n" +
                "        interactive features and all other content is a collective work under\n" +
                "        German and other copyright laws and is the proprietary property of the\n" +
                "        Company; All rights reserved.\n" +
                "    </p>\n" +
                "    <p>The licenses of the third party libraries used by the Service are listed on <a target=\"_blank\" href=\"https://mindmaps.example/thirdpartylicenses\">https://mindmaps.example/thirdpartylicenses</a>.</p>\n" +
                "    <h3>\n" +
                "        User generated contributions\n" +
                "    </h3>\n" +
                "    <p>\n" +
                "        The Service may invite you to chat, contribute to, or participate in blogs,\n" +
                "        message boards, online forums, and other functionality, and may provide you\n" +
                "        with the opportunity to create, submit, post, display, transmit, perform,\n" +
                "        publish, distribute, or broadcast content and materials to us or on the\n" +
                "        Service, including but not limited to text, writings, video, audio,\n" +
                "        photographs, graphics, comments, suggestions, or personal information or\n" +
                "        other material (collectively, \"Contributions\").\n" +
                "    </p>\n" +
                "    <p style=\"margin-bottom: 6px;\">\n" +
                "        When you make available any contributions, you thereby represent and\n" +
                "        warrant that:\n" +
                "    </p>\n" +
                "    <ol style=\"margin-top: 0px\">\n" +
                "        <li>\n" +
                "            The creation, distribution, transmission, public display, or\n" +
                "            performance, and the accessing, downloading, or copying of your\n" +
                "            contributions do not and will not infringe the proprietary rights,\n" +
                "            including but not limited to the copyright, patent, trademark, trade\n" +
                "            secret, or moral rights of any third party.\n" +
                "        </li>\n" +
                "        <li>\n" +
                "            You are the creator and owner of or have the necessary licenses, rights,\n" +
                "            consents, releases, and permissions to use and to authorize us, the\n" +
                "            Service, and other users of the Service to use your contributions in any\n" +
                "            manner contemplated by the Service and these Terms of Use.\n" +
                "        </li>\n" +
                "        <li>\n" +
                "            You have the written consent, release, and/or permission of each\n" +
                "            identifiable individual person in your contributions to use the name or\n" +
                "            likeness of each such identifiable individual person to enable inclusion\n" +
                "            and use of your contributions in any manner contemplated by the Service and\n" +
                "            these Terms of Use.\n" +
                "        </li>\n" +
                "        <li>\n" +
                "            Your contributions are not false, inaccurate, or misleading.\n" +
                "        </li>\n" +
                "        <li>\n" +
                "            Your contributions are not unsolicited or unauthorized advertising,\n" +
                "            promotional materials, pyramid schemes, chain letters, spam, mass mailings,\n" +
                "            or other forms of solicitation.\n" +
                "        </li>\n" +
                "        <li>\n" +
                "            Your contributions are not obscene, lewd, lascivious, filthy, violent,\n" +
                "            harassing, libelous, slanderous, or otherwise objectionable.\n" +
                "        </li>\n" +
                "        <li>\n" +
                "            Your contributions do not ridicule, mock, disparage, intimidate, or\n" +
                "            abuse anyone.\n" +
                "        </li>\n" +
                "        <li>\n" +
                "            Your contributions do not advocate the violent overthrow of any\n" +
                "            government or incite, encourage, or threaten physical harm against another.\n" +
                "        </li>\n" +
                "        <li>\n" +
                "            Your contributions do not violate any applicable law, regulation, or\n" +
                "            rule.\n" +
                "        </li>\n" +
                "        <li>\n" +
                "            Your contributions do not violate the privacy or publicity rights of\n" +
                "            any third party.\n" +
                "        </li>\n" +
                "        <li>\n" +
                "            Your contributions do not contain any material that solicits personal\n" +
                "            information from anyone under the age of 18 or exploits people under the\n" +
                "            age of 18 in a sexual or violent manner.\n" +
                "        </li>\n" +
                "        <li>\n" +
                "            your contributions do not violate any federal or state law concerning\n" +
                "            child pornography, or otherwise intended to protect the health or\n" +
                "            well-being of minors;\n" +
                "        </li>\n" +
                "        <li>\n" +
                "            your contributions do not include any offensive comments that are\n" +
                "            connected to race, national origin, gender, sexual preference, or physical\n" +
                "            handicap.\n" +
                "        </li>\n" +
                "        <li>\n" +
                "            Your contributions do not otherwise violate, or link to material that\n" +
                "            violates, any provision of these Terms of Use, or any applicable law or\n" +
                "            regulation.\n" +
                "        </li>\n" +
                "    </ol>\n" +
                "    <p>\n" +
                "        Any use of the service in violation of the foregoing violates these Terms\n" +
                "        of Use and may result in, among other things, termination or suspension of\n" +
                "        your rights to use the Service.\n" +
                "    </p>\n" +
                "    <h3>\n" +
                "        Contribution license\n" +
                "    </h3>\n" +
                "    <p>\n" +
                "        By posting your contributions to any part of the Service, you automatically\n" +
                "        grant, and you represent and warrant that you have the right to grant, to\n" +
                "        us an unrestricted, unlimited, irrevocable, perpetual, non-exclusive,\n" +
                "        transferable, royalty-free, fully-paid, worldwide right, and license to\n" +
                "        host, use, copy, reproduce, disclose, sell, resell, publish, broadcast,\n" +
                "        retitle, archive, store, cache, publicly perform, publicly display,\n" +
                "        reformat, translate, transmit, excerpt (in whole or in part), and\n" +
                "        distribute such contributions (including, without limitation, your image\n" +
                "        and voice) for any purpose, commercial, advertising, or otherwise, and to\n" +
                "        prepare derivative works of, or incorporate into other works, such\n" +
                "        Contributions, and grant and authorize sublicenses of the foregoing. The\n" +
                "        use and distribution may occur in any media formats and through any media\n" +
                "        channels.\n" +
                "    </p>\n" +
                "    <p>\n" +
                "        This license will apply to any form, media, or technology now known or\n" +
                "        hereafter developed, and includes our use of your name, company name, and\n" +
                "        franchise name, as applicable, and any of the trademarks, service marks,\n" +
                "        trade names, logos, and personal and commercial images you provide. You\n" +
                "        waive all moral rights in your contributions, and you warrant that moral\n" +
                "        rights have not otherwise been asserted in your contributions.\n" +
                "    </p>\n" +
                "    <p>\n" +
                "        We do not assert any ownership over your contributions. You retain full\n" +
                "        ownership of all of your contributions and any intellectual property rights\n" +
                "        or other proprietary rights associated with your contributions. We are not\n" +
                "        liable for any statements or representations in your contributions provided\n" +
                "        by you in any area on the Service. You are solely responsible for your\n" +
                "        contributions and you expressly agree to exonerate us from any and all\n" +
                "        responsibility and to refrain from any legal action against us regarding\n" +
                "        your contributions.\n" +
                "    </p>\n" +
                "    <p>\n" +
                "        We have the right, in our sole and absolute discretion, (1) to edit,\n" +
                "        redact, or otherwise change any contributions; (2) to re-categorize any\n" +
                "        contributions to place them in more appropriate locations on the Service\n" +
                "        (for example by changing a keyword of a map); and (3) to pre-screen or\n" +
                "        delete any contributions at any time and for any reason, without notice. We\n" +
                "        have no obligation to monitor your contributions.\n" +
                "    </p>\n" +
                "    <h3>\n" +
                "        Third-Party login\n" +
                "    </h3>\n" +
                "    <p style=\"margin-bottom: 6px;\">\n" +
                "        As part of the functionality of the Service, you may link your account with\n" +
                "        online accounts you have with third-party service providers (each such\n" +
                "        account, a “Third-Party Account”) by either:\n" +
                "    </p>\n" +
                "    <ol style=\"margin-top: 0px\">\n" +
                "        <li>\n" +
                "            providing your Third-Party Account login information through the\n" +
                "            Service; or\n" +
                "        </li>\n" +
                "        <li>\n" +
                "            allowing us to access your Third-Party Account, as is permitted under\n" +
                "            the applicable terms and conditions that govern your use of each\n" +
                "            Third-Party Account.\n" +
                "        </li>\n" +
                "    </ol>\n" +
                "    <p>\n" +
                "        You represent and warrant that you are entitled to disclose your\n" +
                "        Third-Party Account login information to us and/or grant us access to your\n" +
                "        Third-Party Account, without breach by you of any of the terms and\n" +
                "        conditions that govern your use of the applicable Third-Party Account, and\n" +
                "        without obligating us to pay any fees or making us subject to any usage\n" +
                "        limitations imposed by the third-party service provider of the Third-Party\n" +
                "        Account. By granting us access to any Third-Party Accounts, you understand\n" +
                "        that (1) we may access, make available, and store (if applicable) any\n" +
                "        content that you have provided to and stored in your Third-Party Account\n" +
                "        (the “Social Network Content”) so that it is available on and through the\n" +
                "        Service via your account, including without limitation any friend lists and\n" +
                "        (2) we may submit to and receive from your Third-Party Account additional\n" +
                "        information to the extent you are" +
                " notified when you link your account with\n" +
                "        the Third-Party Account. Depending on the Third-Party Accounts you choose\n" +
                "        and subject to the privacy settings that you have set in such Third-Party\n" +
                "        Accounts, personally identifiable information that you post to your\n" +
                "        Third-Party Accounts may be available on and through your account on the\n" +
                "        Service. Please note that if a Third-Party Account or associated service\n" +
                "        becomes unavailable or our access to such Third-Party Account is terminated\n" +
                "        by the third-party service provider, then Social Network Content may no\n" +
                "        longer be available on and through the Service. You will have the ability\n" +
                "        to disable the connection between your account in the Service and your\n" +
                "        Third-Party Accounts at any time. PLEASE NOTE THAT YOUR RELATIONSHIP WITH\n" +
                "        THE THIRD-PARTY SERVICE PROVIDERS ASSOCIATED WITH YOUR THIRD-PARTY ACCOUNTS\n" +
                "        IS GOVERNED SOLELY BY YOUR AGREEMENT(S) WITH SUCH THIRD-PARTY SERVICE\n" +
                "        PROVIDERS. We make no effort to review any Social Network Content for any\n" +
                "        purpose, including but not limited to, for accuracy, legality, or\n" +
                "        non-infringement, and we are not responsible for any Social Network\n" +
                "        Content. You acknowledge and agree that we may access your email address\n" +
                "        book associated with a Third-Party Account and your contacts list stored on\n" +
                "        your mobile device or tablet computer solely for purposes of identifying\n" +
                "        and informing you of those contacts who have also registered to use the\n" +
                "        Service. You can deactivate the connection between the Service and your\n" +
                "        Third-Party Account by contacting us using the contact information below or\n" +
                "        through your account settings (if applicable). We will attempt to delete\n" +
                "        any information stored on our servers that was obtained through such\n" +
                "        Third-Party Account, except the username that becomes associated with your\n" +
                "        account. If your account is deleted, all your contributions will be\n" +
                "        deleted.\n" +
                "    </p>\n" +
                "    <h3>\n" +
                "        Submissions\n" +
                "    </h3>\n" +
                "    <p>\n" +
                "        You acknowledge and agree that any questions, comments, suggestions, ideas,\n" +
                "        feedback, or other information regarding the Service (\"Submissions\")\n" +
                "        provided by you to us are non-confidential and shall become our sole\n" +
                "        property. We shall own exclusive rights, including all intellectual\n" +
                "        property rights, and shall be entitled to the unrestricted use and\n" +
                "        dissemination of these Submissions for any lawful purpose, commercial or\n" +
                "        otherwise, without acknowledgment or compensation to you. You hereby waive\n" +
                "        all moral rights to any such Submissions, and you hereby warrant that any\n" +
                "        such Submissions are original with you or that you have the right to submit\n" +
                "        such Submissions. You agree there shall be no recourse against us for any\n" +
                "        alleged or actual infringement or misappropriation of any proprietary right\n" +
                "        in your Submissions.\n" +
                "    </p>\n" +
                "    <h3>\n" +
                "        Service management\n" +
                "    </h3>\n" +
                "    <p style=\"margin-bottom: 6px;\">\n" +
                "        We reserve the right, but not the obligation, to:\n" +
                "    </p>\n" +
                "    <ol style=\"margin-top: 0px\">\n" +
                "        <li>\n" +
                "            monitor the content on the Service (including the content of any public map) violations of these Terms of Use;\n" +
                "        </li>\n" +
                "        <li>\n" +
                "            take appropriate legal action against anyone who, in our sole\n" +
                "            discretion, violates the law or these Terms of Use, including without\n" +
                "            limitation, reporting such user to law enforcement authorities;\n" +
                "        </li>\n" +
                "        <li>\n" +
                "            refuse, restrict access to, limit the availability of, or disable (to\n" +
                "            the extent technologically feasible) any of your Contributions or any\n" +
                "            portion thereof, in our sole discretion and without limitation;\n" +
                "        </li>\n" +
                "        <li>\n" +
                "            remove files from the Service or otherwise disable all files and content\n" +
                "            that are excessive in size or are in any way burdensome to our systems, in\n" +
                "            our sole discretion and without limitation, notice or liability;\n" +
                "        </li>\n" +
                "        <li>\n" +
                "            manage the Service in a manner designed to protect our rights and\n" +
                "            property and to facilitate the proper functioning of the Service.\n" +
                "        </li>\n" +
                "    </ol>\n" +
                "    <h3>\n" +
                "        Privacy policy\n" +
                "    </h3>\n" +
                "    <p>\n" +
                "        We care about data privacy and security. Please review our Mobile App\n" +
                "        Privacy Policy:\n" +
                "        <a target=\"_blank\" href=\"https://mindmaps.example/appprivacy\">\n" +
                "            https://mindmaps.example/appprivacy\n" +
                "        </a>\n" +
                "        and our Website Privacy Policy:\n" +
                "        <a target=\"_blank\" href=\"https://mindmaps.example/siteprivacy\">\n" +
                "            https://mindmaps.example/siteprivacy\n" +
                "        </a>\n" +
                "        . By using the Service, you agree to be bound by our Privacy Policy.\n" +
                "    </p>\n" +
                "    <h3>\n" +
                "        Term and Termination\n" +
                "    </h3>\n" +
                "    <p>\n" +
                "        These terms of use shall remain in full force and effect while you use the\n" +
                "        Service. Without limiting any other provision of these terms of use, we\n" +
                "        reserve the right to, in our sole discretion and without notice or\n" +
                "        liability, deny access to and use of the Service (including blocking\n" +
                "        certain ip addresses), to any person for any reason or for no reason,\n" +
                "        including without limitation for breach of any representation, warranty, or\n" +
                "        covenant contained in these terms of use or of any applicable law or\n" +
                "        regulation. We may terminate your use or participation in the Service or\n" +
                "        delete any content or information that you posted at any time, without\n" +
                "        warning, in our sole discretion.\n" +
                "    </p>\n" +
                "    <p>\n" +
                "        If we terminate or suspend your account for any reason, you are prohibited\n" +
                "        from registering and creating a new account under your name, a fake or\n" +
                "        borrowed name, or the name of any third party, even if you may be acting on\n" +
                "        behalf of the third party. In addition to terminating or suspending your\n" +
                "        account, we reserve the right to take appropriate legal action, including\n" +
                "        without limitation pursuing civil, criminal, and injunctive redress.\n" +
                "    </p>\n" +
                "    <h3>\n" +
                "        Interruptions\n" +
                "    </h3>\n" +
                "    <p>\n" +
                "        We cannot guarantee all features or services will be available at all\n" +
                "        times. We may experience hardware, software, or other problems or need to\n" +
                "        perform maintenance related to the Service, resulting in interruptions,\n" +
                "        delays, or errors. We reserve the right to change, revise, update, suspend,\n" +
                "        discontinue, or otherwise modify the Service at any time or for any reason\n" +
                "        without notice to you. You agree that we have no liability whatsoever for\n" +
                "        any loss, damage, or inconvenience caused by your inability to access or\n" +
                "        use the Service during any downtime or discontinuance of the Service.\n" +
                "        Nothing in these Terms of Use will be construed to obligate us to maintain\n" +
                "        and support the Service or to supply any corrections, updates, or releases\n" +
                "        in connection therewith.\n" +
                "    </p>\n" +
                "    <h3>\n" +
                "        Restrictions\n" +
                "    </h3>\n" +
                "    <p>\n" +
                "        The Parties agree that any arbitration shall be limited to the Dispute\n" +
                "        between the Parties individually. To the full extent permitted by law, (a)\n" +
                "        no arbitration shall be joined with any other proceeding; (b) there is no\n" +
                "        right or authority for any Dispute to be arbitrated on a class-action basis\n" +
                "        or to utilize class action procedures; and (c) there is no right or\n" +
                "        authority for any Dispute to be brought in a purported representative\n" +
                "        capacity on behalf of the general public or any other persons.\n" +
                "    </p>\n" +
                "    <h3>\n" +
                "        Corrections\n" +
                "    </h3>\n" +
                "    <p>\n" +
                "        There may be information on the Site that contains typographical errors,\n" +
                "        inaccuracies, or omissions, including descriptions, pricing, availability,\n" +
                "        and various other information. We reserve the right to correct any errors,\n" +
                "        inaccuracies, or omissions and to change or update the information on the\n" +
                "        Site at any time, without prior notice.\n" +
                "    </p>\n" +
                "    <h3>\n" +
                "        Disclaimer\n" +
                "    </h3>\n" +
                "    <p style=\"margin-bottom: 6px;\">\n" +
                "        You agree that your use of the Service and our services will be at your\n" +
                "        sole risk. To the fullest extent permitted by law, we disclaim all\n" +
                "        warranties, express or implied, in connection with the Service and your use\n" +
                "        thereof, including, without limitation, the implied warranties of\n" +
                "        merchantability, fitness for a particular purpose, and non-infringement. We\n" +
                "        make no warranties or representations about the accuracy or completeness of\n" +
                "        the Service content or the content of any websites linked to the Service\n" +
                "        and we will assume no liability or responsibility for any\n" +
                "    </p>\n" +
                "    <ol>\n" +
                "        <li>\n" +
                "            errors, mistakes, or inaccuracies of content and materials,\n" +
                "        </li>\n" +
                "        <li>\n" +
                "            personal injury or property damage, of any nature whatsoever, resulting\n" +
                "            from your access to and use of the Service,\n" +
                "        </li>\n" +
                "        <li>\n" +
                "            unauthorized access to or use of our secure servers and/or any and all\n" +
                "            personal information and/or financial information stored therein,\n" +
                "        </li>\n" +
                "        <li>\n" +
                "            interruption or cessation of transmission to or from the Service,\n" +
                "        </li>\n" +
                "        <li>\n" +
                "            bugs, viruses, trojan horses, or the like which may be transmitted to or\n" +
                "            through the Service by any third-party,\n" +
                "        </li>\n" +
                "        <li>\n" +
                "            errors or omissions in any content and materials or for any loss or\n" +
                "            damage of any kind incurred as a result of the use of any content posted,\n" +
                "            transmitted, or otherwise made available via the Service.\n" +
                "        </li>\n" +
                "    </ol>\n" +
                "    <p>\n" +
                "        We do not warrant, endorse, guarantee, or assume responsibility for any\n" +
                "        product or service advertised or offered by a third party through the\n" +
                "        service, any hyperlinked website, or any website or mobile application\n" +
                "        featured in any banner or other advertising, and we will not be a party to\n" +
                "        or in any way be responsible for monitoring any transaction between you and\n" +
                "        any third-party providers of products or services. As with the purchase of\n" +
                "        a product or service through any medium or in any environment, you should\n" +
                "        use your best judgment and exercise caution where appropriate.\n" +
                "\n" +
                "        THIS SERVICE MAY CONTAIN TRANSLATIONS POWERED BY GOOGLE. GOOGLE DISCLAIMS ALL WARRANTIES RELATED TO THE\n" +
                "        TRANSLATIONS, EXPRESS OR IMPLIED, INCLUDING ANY WARRANTIES OF ACCURACY, RELIABILITY, AND ANY IMPLIED WARRANTIES\n" +
                "        OF MERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE AND NONINFRINGEMENT.\n" +
                "    </p>\n" +
                "    <h3>\n" +
                "        Miscellaneous\n" +
                "    </h3>\n" +
                "    <p>\n" +
                "        These Terms of Use and any policies or operating rules posted by us on the\n" +
                "        website or in respect to the Service constitute the entire agreement and\n" +
                "        understanding between you and us. Our failure to exercise or enforce any\n" +
                "        right or provision of these Terms of Use shall not operate as a waiver of\n" +
                "        such right or provision. These Terms of Use operate to the fullest extent\n" +
                "        permissible by law. We may assign any or all of our rights and obligations\n" +
                "        to others at any time. We shall not be responsible or liable for any loss,\n" +
                "        damage, delay, or failure to act caused by any cause beyond our reasonable\n" +
                "        control. If any provision or part of a provision of these Terms of Use is\n" +
                "        determined to be unlawful, void, or unenforceable, that provision or part\n" +
                "        of the provision is deemed severable from these Terms of Use and does not\n" +
                "        affect the validity and enforceability of any remaining provisions. There\n" +
                "        is no joint venture, partnership, employment or agency relationship created\n" +
                "        between you and us as a result of these Terms of Use or use of the Service.\n" +
                "        You agree that these Terms of Use will not be construed against us by\n" +
                "        virtue of having drafted them. You hereby waive any and all defenses you\n" +
                "        may have based on the electronic form of these Terms of Use and the lack of\n" +
                "        signing by the parties hereto to execute these Terms of Use.\n" +
                "    </p>\n" +
                "    <h3>\n" +
                "        Contact us\n" +
                "    </h3>\n" +
                "    <p>\n" +
                "        In order to resolve a complaint regarding the Service or to receive further\n" +
                "        information regarding the use of the Service, please contact us by mail at\n" +
                "        contact@mindmaps.example.\n" +
                "    </p>\n" +
                "    <p>\n" +
                "        Example Software<br>\n" +
                "        Jane Doe<br>\n" +
                "        Example Street 1<br>\n" +
                "        12345 Example City Germany<br>\n" +
                "        contact@mindmaps.example\n" +
                "    </p>\n" +
                "</body>"
    /**
     * HTML fragment shown when "type" is "privacyPolicy", built the same way as termsOfUse from
     * literal pieces joined with +. It uses HTML character entities such as &quot; and &#39; in
     * some places, and the WebView turns these back into characters when it renders the page. The
     * spaces before the opening body tag have no effect on how the page is parsed or drawn. Like
     * the terms text, it contains non-ASCII characters, so it relies on the UTF-8 charset given
     * when it is loaded.
     */
    private val privacyPolicy =
        "        <body>\n" +
                "          <p>Last modified: August 23, 2021 <br/>Notice: In the event of deviations, the version that\n" +
                "             can be found on the website (https://mindmaps.example/appprivacy) always applies.</p>\n" +
                "          <h2>Mobile App Privacy Policy</h2>\n" +
                "          <h3>DEFINITIONS:</h3>\n" +
                "  <p>a) <u>APPLICABLE</u> This Privacy Policy will refer to and be applicable to the Mobile App \"Entendering:\n" +
                "    Mind-Mapping\" and this website, which are hereinafter be referred to as &quot;Mobile App.&quot;</p>\n" +
                "  <p>b) <u>PARTIES:</u> The parties to this privacy policy are the following data controller:Example Software (Jane Doe)\n" +
                "    (&quot;Data Controller&quot;) and you, as the user of this Mobile App. Hereinafter, the parties will individually be\n" +
                "    referred to as &quot;Party&quot; and collectively as &quot;Parties.&quot;</p>\n" +
                "  <p>c) <u>DATA CONTROLLER:</u> Data Controller is the publisher, owner, and operator of the Mobile App and is the Party\n" +
                "    responsible for the collection of information described herein. Data Controller shall be referred to either by Data\n" +
                "    Controller&#39;s name or &quot;Data Controller,&quot; as listed above. If Data Controller or Data Controller&#39;s\n" +
                "    property shall be referred to through first-person pronouns, it shall be through the use of the following: us, we,\n" +
                "    our, ours, etc.</p>\n" +
                "  <p>d) <u>YOU:</u> Should you agree to this Privacy Policy and continue your use of the Mobile App, you will be\n" +
                "    referred to herein as either you, the user, or if any second-person pronouns are required and applicable, such\n" +
                "    pronouns as &#39;your&quot;, &quot;yours&quot;, etc.</p>\n" +
                "  <p>e) <U>PERSONAL DATA:</U> &quot;Personal Data&quot; means personal data and information that we obtain from you in\n" +
                "    connection with your use of the Mobile App which is capable of identifying you in any manner.</p>\n" +
                "  <br>\n" +
                "  <h3>GENERAL INFORMATION:</h3>\n" +
                "  <p>This privacy policy (hereinafter &quot;Privacy Policy&quot;) describes how we collect and use the Personal Data\n" +
                "    that we receive about you, as well as your rights in relation to that Personal Data, when you visit our Mobile App\n" +
                "    and interact with it in any way, including passively.</p>\n" +
                "  <p>This Privacy Policy does not cover any information that we may receive about you through sources other than the use\n" +
                "    of our Mobile App. The Mobile App may link out to other websites or mobile applications, but this Privacy Policy\n" +
                "    does not and will not apply to any of those linked websites or applications.</p>\n" +
                "  <p>We are committed to the protection of your privacy while you use our Mobile App.</p>\n" +
                "  <p>By continuing to use our Mobile App, you acknowledge that you have had the chance to review and consider this\n" +
                "    Privacy Policy, and you acknowledge that you agree to it. This means that you also consent to the use of your\n" +
                "    information and the method of disclosure as described in this Privacy Policy. If you do not understand the Privacy\n" +
                "    Policy or do not agree to it then you agree to immediately cease your use of our Mobile App.</p>\n" +
                "  <br />\n" +
                "  <h3>CONTACT: </h3>\n" +
                "  <p>The Party responsible for the processing of your personal data is as follows: Example Software. The Data Controller may be\n" +
                "    contacted as follows:</p>\n" +
                "  <p style=\"margin-left:22.5pt;\">contact@mindmaps.example<br>\n" +
                "      Jane Doe</p>\n" +
                "  <p>The Data Controller and operator of the Mobile App are one and the same.</p>\n" +
                "  <br>\n" +
                "  <h3>LOCATION:</h3>\n" +
                "  <p>Please be advised the data processing activities take place in the United States, outside the European Economic\n" +
                "    Area. Data may also be transferred to companies within the United States, but will only be done so in a manner that\n" +
                "    complies with the EU&#39;s General Data Protection Regulation or GDPR. As analytics and Cloud-service we use Google\n" +
                "    Firebase (Google Analytics,\n" +
                "    Cloud Storage, Cloud Functions, Cloud Firestore, Authentication, Realtime Database, Crashlytics, In-App Messaging,\n" +
                "    Remote Config, Dynamic Links, ML Kit’s On-device Translation API).</p>\n" +
                "  <br>\n" +
                "  <h3>MODIFICATIONS AND REVISIONS:</h3>\n" +
                "  <p>We reserve the right to modify, revise, or otherwise amend this Privacy Policy at any time and in any manner. If we\n" +
                "    do so, however, we will notify you and obtain your consent to the change in processing. Unless we specifically\n" +
                "    obtain your consent, any changes to the Privacy Policy will only impact the information collected on or after the\n" +
                "    date of the change. It is also your responsibility to periodically check this page for any such modification,\n" +
                "    revision or amendment.</p>\n" +
                "  <br>\n" +
                "  <h3>THE PERSONAL DATA WE RECEIVE FROM YOU:</h3>\n" +
                "  <p>Depending on how you use our Mobile App, you will be subject to different types of Personal Data collected and\n" +
                "    different manners of collection:</p>\n" +
                "  <p style=\"margin-left:22.5pt;\"><strong>a) Registered users:</strong> You, as a user of the Mobile App, may be asked to\n" +
                "    register in order to use the Mobile App in a legal manner.</p>\n" +
                "  <p style=\"margin-left:22.5pt;\">During the process of your registration, we will collect some of the following Personal\n" +
                "    Data from you through your voluntary disclosure:</p>\n" +
                "  <p style=\"margin-left:45.0pt;\">Google profile name, Google profile photo, e-mail address</p>\n" +
                "  <p style=\"margin-left:22.5pt;\">Personal Data may be asked for in relation to:</p>\n" +
                "  <p style=\"margin-left:45.0pt;\">I) Interaction with our representatives in any way</p>\n" +
                "  <p style=\"margin-left:45.0pt;\">II) commenting on our content or other user-generated content on our Mobile App, such\n" +
                "    as blogs, articles, photographs or videos, or participating in our forums, bulletin boards, chat rooms or other\n" +
                "    similar features</p>\n" +
                "  <p style=\"margin-left:22.5pt;\">By undergoing the registration process, you consent to us collecting your Personal\n" +
                "    Data, including the Personal Data described in this clause, as well as storing, using or disclosing your Personal\n" +
                "    Data in accordance with this Privacy Policy.</p>\n" +
                "  <p style=\"margin-left:22.5pt;\"><strong>b) Unregistered users:</strong>&nbsp;If you are a passive user of the Mobile\n" +
                "    App and do not register at all, you may still be subject to certain passive data collection (&quot;Passive Data\n" +
                "    Collection&quot;). Such Passive Data Collection may include through the analytic tool, as described below (THIRD\n" +
                "    PARTIES), IP\n" +
                "    address information, approximate location information, device information, operating system version, the\n" +
                "    configuration of\n" +
                "    the app when utilizing the Mobile App, the time and date of your use of the Mobile App, but also other statistics\n" +
                "    and events like the function which are in use (event tracking).</p>\n" +
                "  <p style=\"margin-left:22.5pt;\"><strong>c) All users:</strong> The Passive Data Collection which applies to\n" +
                "    Unregistered users also apply to all other users and/or visitors of our Mobile App.</p>\n" +
                "  <p style=\"margin-left:22.5pt;\"><strong>d) User Experience: </strong>From time to time we may request information from\n" +
                "    you to assist us in improving our Mobile App, such as demographic information or your particular preferences.</p>\n" +
                "  <p style=\"margin-left:22.5pt;\"><strong>e) Content Interaction:</strong> Our Mobile App may allow you to comment on the\n" +
                "    content that we provide or the content that other users provide, such as public online maps, multimedia, or forum\n" +
                "    posts. If so,\n" +
                "    we may collect some Personal Data from you at that time, such as, but not limited to, username or e-mail address.\n" +
                "    Anytimes, you comment,\n" +
                "    upload a public map or enter a team map, your Google username and or your mail may become visible fot other suers,\n" +
                "    based on your visibility\n" +
                "    option which you can set in the online menu in Mobile App.\n" +
                "  </p>\n" +
                "  <p style=\"margin-left:22.5pt;\"><strong>f) Combined or Aggregated Information:</strong> We may combine or aggregate\n" +
                "    some of your Personal Data in order to better serve you and to better enhance and update our Mobile App for your and\n" +
                "    other consumers&#39; use.</p>\n" +
                "  <br>\n" +
                "  <h3>THIRD PARTIES:</h3>\n" +
                "  <p>We may utilize third party service providers (&quot;Third Party Service Providers&quot;), from time to time or all\n" +
                "    the time, to help us with our Mobile App, and to help serve you.</p>\n" +
                "  <p style=\"margin-left:22.5pt;\">We may use Third Party Service Providers to assist with information storage (such as\n" +
                "    cloud storage).</p>\n" +
                "  <p style=\"margin-left:22.5pt;\">We may provide some of your Personal Data to Third Party Service Providers in order to\n" +
                "    help us track usage data, such as referral websites, dates and times of page requests, etc. We use this information\n" +
                "    to understand patterns of usage of, and to improve, the Mobile App.</p>\n" +
                "  <p style=\"margin-left:22.5pt;\">We only share your Personal Data with a Third Party Service Provider if that provider\n" +
                "    agrees to our privacy standards as set out in this Privacy Policy.</p>\n" +
                "  <p style=\"margin-left:22.5pt;\">Your Personal Data will not be sold or otherwise transferred to other third parties\n" +
                "    without your approval.</p>\n" +
                "  <p style=\"margin-left:22.5pt;\">Notwithstanding the other provisions of this Privacy Policy, we may provide your\n" +
                "    Personal Data to a third party or to third parties in order to protect the rights, property or safety, of us, our\n" +
                "    customers or third parties, or as otherwise required by law.</p>\n" +
                "  <p style=\"margin-left:22.5pt;\">We will not knowingly share your Personal Data with any third parties other than in\n" +
                "    accordance with this Privacy Policy.</p>\n" +
                "  <p style=\"margin-left:22.5pt;\">If your Personal Data might be provided to a third party in a manner which is other\n" +
                "    than as explained in this Privacy Policy, you will be notified. you will also have the opportunity to request that\n" +
                "    we not share that information.</p>\n" +
                "  <p>Third Party Services implemented in this app are, but may not be limited to: Google Firebase (Google Analytics,\n" +
                "    Cloud Storage, Cloud Functions, Cloud Firestore, Authentication, Realtime Database, Crashlytics, In-App Messaging,\n" +
                "    Remote Config, Dynamic Links, ML Kit’s On-device Translation API) and Google Drive API.</p>\n" +
                "  <p>To use this mobile app, you also have to consider and accept the privacy & terms of this third parties:<br>\n" +
                "    <li><a target=\"_blank\" href=\"https://policies.google.com/privacy\">GOOGLE PRIVACY POLICY</a><br></li>\n" +
                "    <li><a target=\"_blank\" href=\"https://policies.google.com/terms\">GOOGLE TERMS OF SERVICE</a></li>\n" +
                "  </p>\n" +
                "  <br>\n" +
                "  <h3>HOW PERSONAL DATA IS STORED:</h3>\n" +
                "  <p>We use secure physical and digital systems to store your Personal Data when appropriate. We ensure that your\n" +
                "    Personal Data is protected against unauthorized access, disclosure, or destructions.</p>\n" +
                "  <p>Private user data including but not limited to private map backups and contributions including but not limited to\n" +
                "    public maps and comments on this website (see: <a target=\"_blank\"\n" +
                "      href=\"https://mindmaps.example/siteprivacy\">Website Privacy Policy</a>), same as other Personal Data\n" +
                "    are stored among other locations on Server in the USA including but not limited\n" +
                "    of Firebase Realtime Database, Firebase Cloud Firestore and Cloud Storage for Firebase. On all of these servers,\n" +
                "    all of your data is encrypted. For more information, you can visit the website of Firebase:\n" +
                "    <a target=\"_blank_\" href=\"https://firebase.google.com/support/privacy\">Privacy and Security in Firebase</a>.\n" +
                "  </p>\n" +
                "  <p id=\"G-Drive\">To provide additional security, but also to make your data in the Firebase admin panel illegible,\n" +
                "    there is an additional\n" +
                "    end-to-end encryption. In order not to need an additional password but still enable synchronization to multiple\n" +
                "    platforms and devices,\n" +
                "    the Mobile APP saves the decryption Keys in the application data folder of Google Drive. Thereby, only you have\n" +
                "    access to your encryption keys.\n" +
                "    The explicit granting of permission only allows the Mobile App to access this app-specific Google Drive storage.\n" +
                "    Thereby, you do not grant access to any other data on your Google Drive that has not been saved by the Entendering:\n" +
                "    Mind-Mapping Mobile App.<br />\n" +
                "    In order to send the team map's unique keys to others members of the specific map, the keys may get encrypted with\n" +
                "    user specific public RSA keys\n" +
                "    (can only be decrypted with the private key, stored on the user's application data folder of Google\n" +
                "    Drive)\n" +
                "    and stored temporarily in Firebase Realtime Database.\n" +
                "  </p>\n" +
                "  <p>Please note, however, that no system involving the transmission of information via the internet, or the electronic\n" +
                "    storage of data, is completely secure. However, we take the protection and storage of your Personal Data very\n" +
                "    seriously. We take all reasonable steps to protect your Personal Data.</p>\n" +
                "  <p>Personal Data is stored throughout your relationship with us. We delete your Personal Data upon request for\n" +
                "    cancelation of your account or other general request for the deletion of data.</p>\n" +
                "  <p>In the event of a breach of your Personal Data, you will be notified in a reasonable time frame, but in no event\n" +
                "    later than two weeks, and we will follow all applicable laws regarding such breach.</p>\n" +
                "  <br>\n" +
                "  <h3>PURPOSES OF PROCESSING OF PERSONAL DATA:</h3>\n" +
                "  <p>We primarily use your Personal Data to help us provide a better experience for you on our Mobile App and to provide\n" +
                "    you the services and/or information you may have requested, such as use of our Mobile App.</p>\n" +
                "  <p>Information that does not identify you personally, but that may assist in providing us broad overviews of our\n" +
                "    customer base, will be used for market research or marketing efforts. Such information may include, but is not\n" +
                "    limited to, interests based on the functions you use.</p>\n" +
                "  <p>Personal Data that may be considering identifying may be used for the following:</p>\n" +
                "  <p style=\"margin-left:22.5pt;\">a) Improving your personal user experience</p>\n" +
                "  <p style=\"margin-left:22.5pt;\">b) To detect the reason of a crash</p>\n" +
                "  <p style=\"margin-left:22.5pt;\">b) Communicating with you about your user account with us</p>\n" +
                "  <p style=\"margin-left:22.5pt;\">d) Advising you about updates to the Mobile App or related Items</p>\n" +
                "  <br>\n" +
                "  <h3>DISCLOSURE OF PERSONAL DATA:</h3>\n" +
                "  <p>Although our policy is to maintain the privacy of your Personal Data as described herein, we may disclose your\n" +
                "    Personal Data if we believe that it is reasonable to do so in certain cases, in our sole and exclusive discretion.\n" +
                "    Such cases may include, but are not limited to:</p>\n" +
                "  <p style=\"margin-left:22.5pt;\">a) To satisfy any local, state, or Federal laws or regulations</p>\n" +
                "  <p style=\"margin-left:22.5pt;\">b) To respond to requests, such discovery, criminal, civil, or administrative process,\n" +
                "    subpoenas, court orders, or writs from law enforcement or other governmental or legal bodies</p>\n" +
                "  <p style=\"margin-left:22.5pt;\">c) To bring legal action against a user who has violated the law or violated the terms\n" +
                "    of use of our Mobile App</p>\n" +
                "  <p style=\"margin-left:22.5pt;\">d) As may be necessary for the operation of our Mobile App</p>\n" +
                "  <p style=\"margin-left:22.5pt;\">e) To generally cooperate with any lawful investigation about our users</p>\n" +
                "  <p style=\"margin-left:22.5pt;\">f) If we suspect any fraudulent activity on our Mobile App or if we have noticed any\n" +
                "    activity which may violate our terms or other applicable rules</p>\n" +
                "  <br>\n" +
                "  <h3>PUBLIC INFORMATION:</h3>\n" +
                "  <p>We may allow users to post their own content or information publicly on our Mobile App. Such content or information\n" +
                "    may include, but is not limited to, photographs, status updates, blogs, articles, or other personal snippets. Please\n" +
                "    be aware that any such information or content that you may post should be considered entirely public and that we do\n" +
                "    not purport to maintain the privacy of such public information. The information you shared also include your profile\n" +
                "    name. In the case you are a member of a team map, even if anyone added you (even by accident) by your e-mail\n" +
                "    address, your e-mail address username combination is visible for every other member of this Team-map, as well. To\n" +
                "    prevent this you can change your visibility status in the online menu in the Mobile App.</p>\n" +
                "  <br>\n" +
                "  <h3>ACCEPTANCE OF RISK:</h3>\n" +
                "  <p>By continuing to our Mobile App in any manner, use the Product, you manifest your continuing asset to this Privacy\n" +
                "    Policy. You further acknowledge, agree and accept that no transmission of information or data via the internet is\n" +
                "    not always completely secure, no matter what steps are taken. You acknowledge, agree and accept that we do not\n" +
                "    guarantee or warrant the security of any information that you provide to us, and that you transmit such information\n" +
                "    at your own risk.</p>\n" +
                "  <br>\n" +
                "  <h3>YOUR RIGHTS:</h3>\n" +
                "  <p>You have many rights in relation to your Personal Data. Specifically, your rights are as follows:</p>\n" +
                "  <p style=\"margin-left:22.5pt;\">- the right to be informed about the processing of your Personal Dat</p>\n" +
                "  <p style=\"margin-left:22.5pt;\">- the right to have access to your Personal Data</p>\n" +
                "  <p style=\"margin-left:22.5pt;\">- the right to update and/or correct your Personal Data</p>\n" +
                "  <p style=\"margin-left:22.5pt;\">- the right to portability of your Personal Data</p>\n" +
                "  <p style=\"margin-left:22.5pt;\">- the right to oppose or limit the processing of your Personal Data</p>\n" +
                "  <p style=\"margin-left:22.5pt;\">- the right to request that we stop processing and delete your Personal Data</p>\n" +
                "  <p style=\"margin-left:22.5pt;\">- the right to block any Personal Data processing in violation of any applicable law\n" +
                "  </p>\n" +
                "  <p style=\"margin-left:22.5pt;\">- the right to launch a complaint with the Federal Trade Commission (FTC) in the United\n" +
                "    States or applicable data protection authority in another jurisdiction</p>\n" +
                "  <p>Such rights can all be exercised by contacting us at the relevant contact information listed in this Privacy\n" +
                "    Policy.</p>\n" +
                "  <br>\n" +
                "  <h3>Children's Privacy</h3>\n" +
                "  <p>\n" +
                "    We do not knowingly collect personally identifiable information from anyone under the age of 13 (\"Children\"). By\n" +
                "    this, children have no access to the online functions of the map. If you are a parent or guardian and you are aware\n" +
                "    that your Children has provided us with Personal Data, please contact us. If we become aware that we have collected\n" +
                "    Personal Data from children without verification of parental consent, we take steps to remove that information from\n" +
                "    our servers.\n" +
                "  </p>\n" +
                "  <br>\n" +
                "  <h3>CONTACT INFORMATION:</h3>\n" +
                "  <p>If you have any questions about this Privacy Policy or the way we collect information from you, or if you would\n" +
                "    like to launch a complaint about anything related to this Privacy Policy, you may contact us at the following email\n" +
                "    address: contact@mindmaps.example.</p>\n" +
                "</body>"


    /**
     * Builds the screen in a fixed order. First the layout is inflated and set, then the up arrow
     * is enabled, then the document chosen by the Intent extra is loaded into the WebView, and
     * last the offline-notice dialog is shown over it. Android calls onCreate again when the
     * activity is recreated, for example after a rotation, so every one of these steps runs again
     * each time, including loading the page and showing the dialog.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The superclass call has to come first. AppCompatActivity sets up its delegate and
        // restores saved state there, and supportActionBar below depends on that setup.
        super.onCreate(savedInstanceState)
        // Inflating through the generated binding creates the views from the layout and gives
        // typed access to them. The property is assigned here, before setContentView and before
        // any line that reads binding.
        binding = ActivityLicensesBinding.inflate(layoutInflater)
        // binding.root is the top view of the inflated layout. Passing it to setContentView makes
        // the WebView part of the visible screen, so it must run before the WebView is expected to
        // show anything.
        setContentView(binding.root)

        // supportActionBar is null when the theme provides no action bar. The safe call then skips
        // this line, so no up arrow appears and onOptionsItemSelected never receives
        // android.R.id.home, but nothing crashes. When the bar exists, this shows the arrow whose
        // press is handled below.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Local shortcut to the WebView so that each of the three branches below can load into the
        // same view.
        val licensesWebView = binding.licensesWebView

        // getStringExtra returns null when the starting Intent has no "type" extra. null matches
        // neither string label and falls through to the else branch, so a plain launch shows the
        // third-party list. The comparison is exact and case-sensitive: "TermsOfUse" or
        // "privacy_policy" would also end up in the else branch, so callers must send exactly one
        // of the two labels below.
        when (intent.getStringExtra("type")) {
            "termsOfUse" -> {
                // With the "base64" encoding argument the WebView base64-decodes the string. It
                // does not treat it as URL-encoded text, so characters such as '#' and '%' in the
                // HTML need no escaping.
                licensesWebView.loadData(
                    Base64.encodeToString(termsOfUse.toByteArray(), Base64.NO_PADDING or Base64.NO_WRAP),
                    "text/html; charset=utf-8",
                    "base64"
                )
            }
            "privacyPolicy" -> {
                // Same loading scheme as the terms branch. toByteArray() with no argument encodes
                // in UTF-8 in Kotlin, which matches the charset named in the MIME type. NO_WRAP
                // keeps the Base64 output on one line, and NO_PADDING drops the trailing '='
                // characters. For example, 4 input bytes give 6 Base64 characters here instead of
                // the padded 8.
                licensesWebView.loadData(
                    Base64.encodeToString(privacyPolicy.toByteArray(), Base64.NO_PADDING or Base64.NO_WRAP),
                    "text/html; charset=utf-8",
                    "base64"
                )
            }
            else -> {
                // Loads the text returned by getLicenseHTML with the same Base64 scheme as the two
                // branches above. This branch also handles a missing or unrecognised "type". Its
                // MIME type names no charset, unlike the two branches above, so the text is
                // UTF-8-encoded by toByteArray() but the WebView is not told which charset to use.
                licensesWebView.loadData(
                    Base64.encodeToString(getLicenseHTML().toByteArray(), Base64.NO_PADDING or Base64.NO_WRAP),
                    "text/html",
                    "base64"
                )
            }
        }

        // The Builder only holds the settings for the dialog; nothing appears until show() is
        // called. The OK button has an empty listener, and AlertDialog buttons dismiss the dialog
        // on their own, so pressing OK just closes it and leaves the page underneath.
        val offlineNotice =
            AlertDialog.Builder(this)
                .setTitle(
                    "Offline version"
                )
                .setMessage(
                    "You see the offline version of this page. In the event of differences with the version on https://mindmaps.example, the version on the website always applies."
                )
                .setPositiveButton("OK") { _, _ -> }
        // show() builds the dialog from the Builder and displays it at once. WebView loading does
        // not block, so the page loads behind the dialog. Because this runs in onCreate, the
        // dialog appears again whenever the activity is recreated, even if the user has already
        // dismissed it.
        offlineNotice.show()
    }

    /**
     * Handles action-bar item presses. The only item handled here is the up arrow enabled in
     * onCreate; every other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // A when with only the home case. New menu items can be added as further branches, and
        // each branch must return true when it handles its item.
        when (item.itemId) {
            // android.R.id.home is the id the platform gives the up arrow shown by
            // setDisplayHomeAsUpEnabled(true).
            android.R.id.home -> {
                // finish() closes this activity so the user goes back to the activity that started
                // it. It does not go to a parent declared in the manifest.
                finish()
                // Returning true marks the press as handled, so the superclass does not process
                // the same event again.
                return true
            }
        }
        // Any item that is not handled above goes to AppCompatActivity, which returns false for
        // items it does not know.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Reads the raw resource R.raw.thirdparties as text for the else branch of onCreate. readLines
     * drops the line breaks, and joinToString("") puts the lines together with no separator, so
     * the result is one long line. trimIndent then only removes that line's leading whitespace.
     * For example, the lines "  <p>a" and "  b</p>" become "  <p>a  b</p>" and then "<p>a  b</p>".
     * If the resource is empty or contains only whitespace, the result is an empty string and the
     * WebView shows a blank page.
     */
    private fun getLicenseHTML(): String {
        // openRawResource throws Resources.NotFoundException if the id does not resolve. The
        // stream it returns is closed by the use block on the next line.
        val licenseInputStream = applicationContext.resources.openRawResource(R.raw.thirdparties)
        // use closes the reader, and with it the stream, even if reading throws. bufferedReader()
        // with no argument decodes the bytes as UTF-8. The whole resource is read into memory
        // before it is joined, which is fine for a document of this kind.
        return licenseInputStream.bufferedReader().use { it.readLines() }.joinToString("").trimIndent()
    }

}
