/*
 * Supplies the app's fixed reference text: a full help guide, a short per-feature help sheet, the
 * terms of service, and a block of app and device details. The three long texts are private
 * constants built from joined string literals and marked up with HTML bold and line-break tags.
 * Each long text has its own static getter, which returns it unchanged. The details block is built
 * anew on every call from the package manager, a Config helper and the Android build fields.
 * Nothing is cached or changed between calls, so the methods may be called in any order and none
 * needs another to run first.
 */
package com.syderia;

import android.content.Context;
import android.os.Build;

/**
 * Holds only static members, and each getter stands alone. Callers get markup, not plain text, so
 * any view that shows a result must interpret the tags; otherwise the raw bold and break tags
 * appear on screen. The class adds no constructor of its own, so Java supplies the default public
 * one, but no method needs an instance.
 */
public class SyderiaApplicationTextHelper {
    /**
     * The full help guide is laid out as bold section titles, each followed by paragraphs. The
     * sections cover account balance, paying, pay per minute, auto login, topping up, availability
     * search, finding the car and closing an account. Every title and paragraph ends with two
     * break tags, so a blank line separates blocks, except the last paragraph, which has no
     * trailing break. Every piece is a literal joined with +, so the whole value is a compile-time
     * constant that the compiler assembles, with no run-time concatenation. A new section should
     * copy the same pattern: a bold title, two breaks, then paragraphs each closed with two
     * breaks.
     */
    private static final String _helpText = "<b>About Syderia Accounts</b><br/><br/>" +
            "Syderia operates pre-paid accounts for all registered members. Any parking charges you incur on the Syderia mobile application are deducted from your pre-paid account.<br/><br/>" +
            "You need to maintain a positive balance on your account. If your account has a negative balance you will not be able to pay for any parking charges until you credit your account.<br/><br/>" +
            "<b>Parking Payment</b><br/><br/>" +
            "To pay for your parking space on the Smartphone app, simply log in then select 'Pay'. " +
                    "Follow the steps on screen to complete your payment, please ensure you check that the space that you have typed in is showing correctly on the map, then enter the amount that you wish to pay.<br/><br/>" +
            "Your expiry time is automatically calculated for you. You can view your expiry time and top up your parking payment in 'Check My Park' from the main menu.<br/><br/>" +
            "<b>What is Pay per Minute?</b><br/><br/>" +
            "When activated on your Smartphone app, pay per minute means that you are only charged for the parking time you actually use. It selects the best parking rate for the space you wish to park in, and reserves this amount in your account.<br/><br/>" +
            "When you stop your pay per minute session (before the expiry time) you are only charged for the parking time you actually used - which is calculated by the time you were in that parking space (start and finish of your pay per minute session).<br/><br/>" +
            "<b>Auto Login</b><br/><br/>" +
            "Once successfully logged in, your username and password is stored and will auto log you in when you start up the app.<br/><br/>" +
            "When you log out (using the 'Log Out' button found on the main menu) your password is cleared but your email address is still saved for next time.<br/><br/>" +
            "<b>Topping Up Your Account</b><br/><br/>" +
            "Topping up your account is where you load money onto your Syderia parking fund. You can do this in three ways, 1) by phoning the call centre (details of which are on the sign at your parking facility), 2) by selecting 'Top Up' on the 'My Account' section of your app and following the steps, or 3) by logging into www.operator.example with your username and password and clicking on 'Top Up'.<br/><br/>" +
            "A minimum top up amount of $20 applies.<br/><br/>" +
            "<b>Check Availability</b><br/><br/>" +
            "'Check Availability' shows you live parking availability at your desired destination.<br/><br/>" +
            "In the app, select 'Check Availability', then pan the map to your desired destination and tap 'Search'.<br/><br/>" +
            "Once the search result is completed and the result is displayed, you can drag the bubble or zoom in to begin a new search. Dragging the bubble will search in a new location, zooming in will focus in on that area.<br/><br/>" +
            "<b>Find My Car</b><br/><br/>" +
            "'Find My Car' allows you to find your vehicle after you have parked it.<br/><br/>" +
            "Your current location is the blue bubble, and the green bubble is where your vehicle is. Click on 'Directions' to get walking directions back to your vehicle.<br/><br/>" +
            "<b>Closing Your Account</b><br/><br/>" +
            "If you wish to close your Syderia account we will refund the remaining balance, less a $25 administration fee.";
    /**
     * A short companion to the full guide, with one bold question heading per feature, each
     * followed by a one- or two-sentence answer and two breaks. The closing answer has no breaks
     * after it, as in the long text. Some features, such as pay per minute, are described in both
     * this string and the full guide in separate wording. Neither string is derived from the
     * other, so changing how a feature is explained means editing both by hand. Apostrophes need
     * no escaping inside these double-quoted literals, but any double quote added to the prose
     * must be written with a backslash escape.
     */
    private static final String _quickHelpText = "<b>What's Pay?</b><br/><br/>" +
            "Pay for your parking using your Syderia account.<br/><br/>" +
            "<b>What's Check Availability?</b><br/><br/>" +
            "Find parking availability at your desired destination.<br/><br/>" +
            "<b>What's Find My Car?</b><br/><br/>" +
            "Use this feature to be navigated back to your vehicle after you have paid. You can also mark the location of your vehicle to be navigated back to it later.<br/><br/>" +
            "<b>What's Permit Park?</b><br/><br/>" +
            "Activate your permit session if you have been issued with a parking permit.<br/><br/>" +
            "<b>What's My Account?</b><br/><br/>" +
            "View transaction history and the current balance of your Syderia account.<br/><br/>" +
            "<b>What's Pay per Minute?</b><br/><br/>" +
            "Select the Pay per Minute feature and you will only be charged for the parking time you have used. You must remember to stop you session once you leave your park.<br/><br/>" +
            "<b>Multiple Payment Methods</b><br/><br/>" +
            "If you are using the app to pay for your parking, you cannot also pay at the parking meter - the app will track your time remaining and remind you when you need to top up or move your vehicle.";
    /**
     * The terms of service as one constant, split into numbered bold sections whose lettered
     * clauses start with a letter, a closing parenthesis and a tab escape. Whether that tab shows
     * depends on how the caller renders the text. Fees, time limits and contact details exist only
     * as prose, so the admin fee stated here and the closing-account fee in the help text are
     * separate copies kept in step by hand. A constant string is stored in the class file with a
     * limit of 65535 encoded bytes, so growing the text past that point makes compilation fail and
     * would force a split.
     */
    private static final String _termsOfServiceText = "These Terms of Service set out important information regarding the terms and conditions for using our parking payment system for on-street and off-street parking areas and the related products and services offered by Syderia from time to time, " +
            "including applications for mobile devices (Mobile Apps).  These are collectively referred to as the Services.<br/><br/>" +
            "We recommend that you read this document carefully.  Syderia reserves the right to modify these Terms of Service at any time by posting the modified Terms of Service on our website. " +
            "Please ensure that you check periodically for changes. Use of any Services, including the downloading of any Mobile App, after we post any changes or modifications to these Terms of Service, signifies acceptance of those changes or modifications.<br/><br/>" +
            "<b>1) General</b><br/><br/>a)\tThe terms 'we', 'us', and 'our' refer to Syderia Limited and its subsidiaries and affiliates (collectively, Syderia). " +
            "The terms 'you' and 'yours' refer to the individual or company registering for or using the Services offered or referred to by us on this website, whether acquired directly through this site or through an app store.<br/><br/>" +
            "b)\tInstallation of a Mobile App to your mobile device will be required to access other Services.  Mobile Apps can be downloaded from the relevant platform app store, and from the links provided on our website, www.operator.example.  " +
            "These Terms of Service apply to your use of all Services, including Mobile Apps, and any other services we may offer from time to time unless we specify otherwise. " +
            "If you use or any of the Services, or download or install any Mobile App, you agree to be bound by these Terms of Service.  If any of the terms are not acceptable to you, then do not use any of the Services.<br/><br/>" +
            "c)\tBy agreeing to these terms you also accept the terms of our privacy policy (Privacy Policy).  A copy of this is available on our website.<br/><br/>" +
            "d)\tAny additional terms and conditions relating to a Service will be made available to you at the point of access for that Service.<br/><br/>" +
            "<b>2) Provision of Services</b><br/><br/>" +
            "a)\tProvided that you fully comply with these Terms of Service, Syderia grants you a non-exclusive, non-transferable, revocable, limited right to access and use the Services that you register for," +
            " for your own personal or your internal commercial use only, and in the case of a Mobile App, on one device.<br/><br/>" +
            "b)\tWe may change any aspect of a Mobile App or another Service at any time, and/or impose restrictions or limitations to access without incurring any obligation or liability to you.  " +
            "We will endeavour to provide notice of any changes, restrictions or limitations to your access (although this may not be prior to such changes).<br/><br/>" +
            "c)\tYou may be required to download new releases or updates of Mobile Apps to continue to use the Services.  These may have different terms and conditions and charges may apply to enable your continued use.<br/><br/>" +
            "d)\tWe may automatically provide updates to Mobile Apps in order to keep them up to date and running smoothly.<br/><br/>" +
            "e)\tBy using the Services, you may access functionality owned by third parties or use links to third party websites.  We make no representations or warranties either on behalf of those third parties or otherwise." +
            " We have no control over those third parties and are not responsible or liable for any content on their sites or any matters arising from your interaction or contact with those third parties or third party sites. " +
            " We recommend that you ensure you are familiar with third party terms and conditions and privacy policies and the appropriateness of any content.<br/><br/>" +
            "<b>3) Compliance and Ownership</b><br/><br/>" +
            "a)\tYou are responsible for your own continuous compliance with these Terms of Service.<br/><br/>" +
            "b)\tSyderia owns or otherwise holds rights to, and shall retain all rights and interest in, the intellectual property rights in the Services and our proprietary information, " +
            "which includes without limitation, all software, source code, specifications, designs, processes, techniques, improvements, inventions, logos, text and images.<br/><br/>" +
            "c)\tYou may not reverse engineer, reverse compile, or disassemble any Mobile App, the whole or any portion of any Service, or create derivative works based on any Mobile App or other Service.<br/><br/>" +
            "d)\tYou agree not to upload, email or transmit any material that contains viruses or other files or programmes that might or are designed to interrupt, destroy, modify or limit the functionality of Syderia, or any services associated with Syderia.<br/><br/>" +
            "<b>4) Use of Syderia</b><br/><br/>" +
            "a)\tYou are responsible for providing Syderia with the correct information about you when you register for Services, including, without limitation, your name, vehicle registration number, mobile telephone number, " +
            "business details (if relevant), email address and method of payment details. You must inform Syderia of any changes to this information in writing so that we can update your information in our system." +
            " You are responsible for keeping your password and login information for our website secret so that only you can access your account's personal pages on our website.<br/><br/>" +
            "b)\tYou activate the Services by using the Syderia Mobile App on your mobile device when you park your vehicle in a designated parking space.  " +
            "This will involve data being sent from your device, for which your internet service provider or network will charge you at their applicable rates. You are responsible for all fees associated with the use of your mobile device (e.g., data charges) and we are not liable for any such charges.<br/><br/>" +
            "c)\tYou are responsible for correctly entering the relevant parking space number. Note that use of the Services does not guarantee you a parking space." +
            " You only activate the Services after you have found an available space. To correctly activate the Services when you have parked, " +
            "you must follow the instructions given to you via the Mobile App on your mobile device. " +
            "You are responsible for ensuring that the space you have parked your vehicle in matches the space shown on the map screen in the Syderia application.<br/><br/>" +
            "d)\tIncreases or modifications to parking fees are beyond Syderia's control. We pass the fees through to you and we are not responsible for any fee increases. " +
            "All notices and signs or directions made by relevant government authorities, traffic attendants or authorised persons shall take precedence over any information that you receive from Syderia. " +
            "Parking rates can be changed by the parking space owner at any time.<br/><br/>" +
            "e)\tYou are responsible for ensuring that you have properly activated the Services for the relevant parking space before you leave your vehicle unattended. " +
            "You are responsible for any fine, ticket or penalty charge issued between the time of parking the vehicle and the notification via mobile device that the vehicle is validly parked. " +
            "In the event that the Services are unavailable, you must pay the appropriate parking fee that is due by paying on the premises (e.g. by paying for your parking at the nearest parking terminal).<br/><br/>" +
            "f)\tSyderia is not responsible for any fines, parking tickets, penalty notices and the enforcement of vehicle parking related offenses you incur or receive or for any damage to your vehicle. " +
            "You are solely responsible for resolving with the relevant authorities any issues that you may have regarding the issuance of fines, parking tickets, penalty notices or your vehicle being impounded.<br/><br/>" +
            "g)\tYou are solely responsible for driving and parking safely and carefully, and in compliance with all applicable laws. " +
            "The use of our application while driving or parking may cause a distraction, and may be prohibited under applicable law.   You agree to our Services (including Mobile Apps) in a safe manner that complies with all applicable laws; " +
            "we are neither responsible nor liable for uses of any Services that are unsafe or not in compliance with applicable laws or these Terms of Service. " +
            "If necessary, please pull over in a safe and legal manner when using the Services, and remain aware of your surroundings at all times. Your use of the Services is at your sole risk. Location data may not be accurate.<br/><br/>" +
            "<b>5) Information</b><br/><br/>" +
            "a)\tPersonal information about you will be collected and held by or on behalf of Syderia, in accordance with the Privacy Policy. By using any Service, " +
            "you accept the terms of our Privacy Policy.  You may not be able to participate or receive all of the Services if all required information is not provided. " +
            "Such information collected and held may be used from time to time to administer Syderia, provide you with the Services, for marketing and promotional purposes and for other reasons as set out in the Privacy Policy. " +
            "This information may from time to time be disclosed to, and collected from, Syderia agents, affiliates, related companies and service providers and other participating enterprises.  " +
            "Under the Privacy Act 1993, you have rights of access to, and correction of, your personal information.<br/><br/>" +
            "b)\tAny obligation we have to communicate with you will be discharged if we do so using the most recent contact details that you provide to us.<br/><br/>" +
            "<b>6) Fees</b><br/><br/>" +
            "a)\tYou agree to pay all fees set out on our website from time to time or otherwise notified to you for Services provided to you pursuant to these Terms of Service." +
            " Syderia may increase any price or fee and/or payment terms for the Services at any time by giving advance notice of the change and its effective date to you.<br/><br/>" +
            "b)\tSyderia shall collect the amounts for your service plan, parking fees and any other Services made available to you by charging your credit card or debit card." +
            " A history of your parking transactions is accessible by you from our website.<br/><br/>" +
            "c)\tIf in good faith you dispute any amount billed to you, you must provide us written notice of the dispute, and the applicable parking authority, if any, " +
            "within thirty (30) days of receipt of such invoice.  We will then look into it for you.  We will not be obliged to consider any dispute where notice is not given to us within this timeframe.<br/><br/>" +
            "<b>7) Reminders</b><br/><br/>" +
            "a)\tIn connection with the Services, you may receive reminders and alerts via a Mobile App, and you acknowledge and consent to the receipt of such messages. Standard data charges assessed by your carrier may apply.<br/><br/>" +
            "b)\tYou acknowledge and agree that the receipt of reminders is not 100% guaranteed and that you are responsible for ensuring you either top up your parking time or vacate the parking space on time." +
            " Syderia shall have no responsibility or liability for any costs, loss or liability incurred by you not receiving a reminder message on time howsoever caused, " +
            "or by the insufficient operation of your mobile network, mobile phone company and/or internet service provider.<br/><br/>" +
            "<b>8) " +
            " Disclaimer and Limitation of Liability</b><br/><br/>" +
            "a)\tExcept as expressly provided otherwise, all Services sold, licensed or provided through or referred to on our website are governed by these Terms of Service and " +
            "are provided on an 'as is' basis and without warranties of any kind, either express or implied.<br/><br/>" +
            "b)\tSyderia and its officers, employees, shareholders, affiliates, agents, contractors, licensors, suppliers or partners (Associated Persons) disclaim all warranties whether express or implied," +
            " including but not limited to those in relation to merchantability, fitness for purpose and non-infringement of proprietary rights to the fullest extent permissible by law.<br/><br/>" +
            "c)\tNeither Syderia nor any Associated person warrant that the Service descriptions on our website are complete, reliable, current or error-free." +
            " If a Service is not as described, your sole remedy is to cancel the Services.<br/><br/>" +
            "d)\tNeither Syderia nor any of its Associated Persons warrant that any Mobile App or any other Service or the server that makes them available is free of viruses or other harmful components.<br/><br/>" +
            "e)\tNeither Syderia nor any of its Associated persons makes any express or implied warranties, conditions or representations to you with respect to the Services, " +
            "third party works provided hereunder or otherwise regarding these Terms of Service, whether oral or written, express, implied or statutory. " +
            "No representation or other affirmation of facts, including, but not limited to, statements regarding the performance of the Services, shall be binding on Syderia or its Associated Persons. You acknowledge and agree that neither Syderia nor its Associated Persons shall be liable for any error, omission, defect, deficiency or nonconformity in the Services. " +
            "Without limiting the foregoing, Syderia expressly excludes and disclaims any implied warranty or condition of merchantability, accuracy or fitness for a particular purpose to the fullest extent permitted by law or that the Services (or your use thereof) will be error free or uninterrupted. You assume all risks associated with the use of the Services.<br/><br/>" +
            "f)\tNeither Syderia nor any of its Associated Persons shall be liable for any direct or, indirect, incidental special, exemplary, " +
            "consequential or punitive damage or other similar type of damages, including, but not limited to, damages or costs incurred as a result of loss of time, loss of savings, loss of data, loss of profits, loss of goodwill, loss of business opportunities or software error, whether foreseeable or unforeseeable, that may arise out of or in connection with these Terms of Service, including, but not limited to, damages or costs resulting from the use of or inability to use the Services, " +
            "even if Syderia has been notified of the possibility or likelihood of such damages or costs occurring, and whether such liability is based on contract, tort, warranty, negligence, strict liability, products liability or otherwise. " +
            "Syderia's total liability (together with that of its Associated persons) for any and all losses and damages arising out of any cause whatsoever (whether such cause be based in contract, negligence, strict liability, other tort or otherwise) shall in no event exceed an amount equal to the total amount paid for Services purchased by you from Syderia in the 12 months preceding your claim.  " +
            "In no event shall Syderia be responsible for any loss or damage that you may suffer as a result of you not using the Services correctly or if you fail to comply with these Terms of Service or any other instructions given to you by Syderia.<br/><br/>" +
            "<b>9) Indemnification</b><br/><br/>" +
            "a)\tYou agree to indemnify, defend and hold Syderia, its subsidiaries and affiliates and each of their respective Associated persons harmless from any claim, demand, " +
            "action, cost and expense, including reasonable attorneys' and accountants fees, due to or arising out of the following events: " +
            "(i) your giving us any information which is inaccurate; (ii) your breach of any warranty, representation or other obligation in these Terms of Service; " +
            "(iii) your negligence or wilful misconduct; (iv) your violation of any law, regulation or right of any third party; (v) any dispute or action between you and any third party, " +
            "including parties selling or advertising goods or services on our website; and (vi) your use of our website or the products or Services of Syderia or any third party.<br/><br/>" +
            "<b>10) Termination and Remedies</b><br/><br/>" +
            "a)\tSyderia reserves the right to terminate or refuse to provide you with the Services for any reason, including, without limitation, your failure to pay for the Service, or if we decide that we no longer wish to provide that Service generally.<br/><br/>" +
            "b)\tIf you fail to comply with these Terms of Service, you may be, among other things, issued a parking ticket, penalty fee or have your vehicle impounded" +
            " by the appropriate authorities for parking without paying the parking fee.<br/><br/>" +
            "c)\tWithout limiting other rights or remedies set forth in these Terms of Service or as otherwise available by law or in equity, we may immediately issue a warning, " +
            "temporarily suspend, indefinitely suspend or terminate your access to this website and the Services, in whole or in part: (a) if you breach these Terms of Service; " +
            "(b) if we are or any of them are unable to verify or authenticate any information you provide to us, should we elect to engage in such verification; or (c) " +
            "if we believe, in our sole discretion, that your actions may cause legal liability for you, other users, us or third parties.<br/><br/>" +
            "d)\tWithout limiting any other remedies, we may suspend or terminate your account, your access to our website and your use of any Services if we consider that you have engaged in fraudulent activity in connection with our website or any Services or have otherwise breached these Terms of Service.<br/><br/>" +
            "e)\tIf you choose to terminate your use of the Service(s) you can request in writing to info@operator.example a refund of your account balance." +
            " We will endeavour to provide you with a refund within thirty (30) working days with the total amount refunded being your credit balance less an administration fee of NZ$25 (Admin Fee).<br/><br/>" +
            "f)\tWhere we choose to terminate the provision of any Service, we will notify you, using the most recent contact details that you have provided us with. " +
            " If you are no longer receiving any Services from us, we will refund to you the balance in your account less the Admin Fee, by transfer to your nominated account.<br/><br/>" +
            "g)\tFunds held in an account that has been inactive or refunds that remain unclaimed, in both cases for a period of 10 years, whether because you fail to respond to requests from us for information or otherwise, will be deemed to have been forfeited and will become the property of Syderia.<br/><br/>" +
            "<b>11) Miscellaneous</b><br/><br/>" +
            "<b>a) Refund Policy</b><br/><br/>" +
            "Syderia's core business is the provision of technology services; we facilitate transactions between motorists and parking providers (merchants). Syderia has a limited refund policy. " +
            "Where you feel that it is appropriate for a refund to be provided by Syderia, rather than the parking provider, simply provide details of the transaction to info@operator.example to request a refund.<br/><br/>" +
            "<b>b) Age Restrictions</b><br/><br/>" +
            "We intend for our website and the Services to be used by adults only and individuals or companies that can form legally binding contracts under applicable law. Minors should not use the website and/or the Services. " +
            "If you do not qualify, you are not permitted to use our website or order or use any of the Services, and you do not have our consent to do so.<br/><br/>" +
            "<b>c) Severability</b><br/><br/>" +
            "If any provision of these Terms of Service is found to be unlawful, void or for any reason unenforceable, then that provision will be considered severable from the remaining Terms of Service, and will not affect the validity and enforceability of the remaining provisions.<br/><br/>" +
            "<b>d) Governing Law</b><br/><br/>" +
            "These Terms of Service shall be governed by and interpreted in accordance with the laws of New Zealand. Any and all disputes arising under or related to these Terms of Service shall be adjudicated exclusively in New Zealand." +
            "<br/><br/>" +
            "<b>e) Questions</b><br/><br/>" +
            "If you have any questions regarding these Terms of Service, or any of the Services or Syderia generally, please contact us by emailing us on at info@operator.example.";

    /**
     * Builds a short App Details block: a bold title and a blank line, then the app version name,
     * the device model string and the Android release, each on its own line after a single break
     * tag. The version name comes from the package info of the calling app's own package, looked
     * up with flags 0, which asks for the basic record and no optional sections. Worked example:
     * with version name V, model M and release R, the result is the title, two breaks, then App
     * Version: V, a break, Model: M, a break, and Version: R, with no break at the end.
     */
    public static String getApplicationVersionDetails(Context context) {
        // The package lookup declares the checked NameNotFoundException, so it must sit in a try
        // block. Catching Exception rather than only that type also covers any runtime exception
        // thrown while the string is built, such as one from a null context or from the Config
        // helper. Every failure therefore reaches the same handler and ends in the same result.
        try {
            // Java string concatenation turns a null operand into the four letters null instead of
            // throwing. A package with no version name, or a null model string, therefore yields
            // text that contains null and does not reach the catch. Operands are evaluated left to
            // right, so the package lookup runs first; if it throws, the model and release are
            // never read.
            return "<b>App Details</b><br/><br/>App Version: " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + "<br/>Model: " + Config.getDeviceName() + "<br/>Version: " + Build.VERSION.RELEASE;
        } catch (Exception ex) {
            // Prints the stack trace to the standard error stream and then swallows the exception.
            // Callers get no exception and see failure only through the return value below, so the
            // cause is visible only in that printed trace.
            ex.printStackTrace();
            // Null is the only failure signal, so each caller must check for it before showing or
            // joining the result. Passing it into string concatenation would show the word null,
            // and calling a method on it would throw a NullPointerException.
            return null;
        }
    }

    /**
     * Returns the shared constant itself, not a copy. Java strings are immutable, so every caller
     * can hold the same reference and no caller can change the text others see. Repeated calls
     * cost nothing beyond the return.
     */
    public static String getHelpText() {
        // Every call yields the identical reference, so callers may compare results with equals or
        // even by reference. The guide ends without a trailing break, so any text a caller appends
        // after it needs its own separator to start on a new line.
        return _helpText;
    }
    /**
     * Returns the quick help constant. As a compile-time constant it is interned, so every call
     * yields the same reference. Like the full guide, it ends without trailing breaks.
     */
    public static String getQuickHelpText() { return _quickHelpText; }
    /**
     * Returns the terms constant as is. It is the largest of the three texts, but because it is a
     * constant, its assembly happens once at compile time and no call rebuilds it. Callers
     * rendering it will meet the literal tab escapes that follow each clause letter.
     */
    public static String getTermsOfServiceText() { return _termsOfServiceText; }
}
