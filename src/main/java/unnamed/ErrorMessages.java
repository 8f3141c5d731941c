/*
 * Turns server error keys into localized alert dialogs. showErrorMessage and
 * showErrorFromException create a builder and pass it to showErrorDialog. That method sets the
 * error title, asks messageResource to replace the caller's default string id with one matched to
 * the key, and formats that string with the caller's arguments. When the id names no resource, it
 * falls back to the raw key text. A separate check recognises the three keys that mean the reader
 * account can't sign in.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;

import com.feuertrutz.brandschutzatlas.R;

/**
 * Handles mapping errors to user-friendly messages.
 */
public class ErrorMessages {
    /**
     * Works on the builder it is given and returns that same builder, so callers can chain further
     * calls; errorTextID is only a default that a recognised key overrides.
     */
    public static AlertDialogBuilder showErrorDialog(AlertDialogBuilder dialogBuilder, String errorMessage, int errorTextID, Object... fmtArgs) {
        
        // The title is set first so both the formatted path and the raw-text fallback below end up
        // with the error title.
        dialogBuilder.setTitle(R.string.dialog_title_error);

        // Example: errorMessage "OFFLINE" with default id D yields R.string.offline, while
        // "unknown.key" or null leaves D unchanged.
        errorTextID = messageResource(errorMessage, errorTextID);
        try {
            // Context.getString(id, args) formats the resource with fmtArgs, so the same arguments
            // apply whether the caller's default or a mapped resource wins; a mapped text without
            // placeholders just ignores them.
            dialogBuilder.setMessage(dialogBuilder.getDialog().getContext().getString(errorTextID, fmtArgs));
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            dialogBuilder.setMessage(errorMessage);
        }

        return dialogBuilder;
    }

    /**
     * Only the message of the ErrorInfo is used; exception must be non-null because getMessage is
     * called on it directly.
     */
    public static AlertDialogBuilder showErrorFromException(Context context, ErrorInfo exception, int defaultErrorText, Object... fmtArgs) {
        return showErrorMessage(context, exception.getMessage(), defaultErrorText, fmtArgs);
    }

    /**
     * Entry point for a plain key string; showErrorDialog later reads strings through the
     * builder's dialog context, not directly through the context passed here.
     */
    public static AlertDialogBuilder showErrorMessage(Context context, String errorMessage, int errorTextID, Object... fmtArgs) {
        return showErrorDialog(new AlertDialogBuilder(context), errorMessage, errorTextID, fmtArgs);
    }

    /**
     * A linear chain of case-insensitive whole-string comparisons. Every key is a distinct
     * literal, so at most one branch can match and the order doesn't change the result, but a key
     * added twice would only ever reach its first branch. Anything unmatched returns the caller's
     * id.
     */
    private static int messageResource(String errorMessage, int errorTextID) {
        // equalsIgnoreCase is called on errorMessage itself, so without this early return a null
        // key would throw NullPointerException.
        if(errorMessage == null){
            return errorTextID;
        }
        // Keys are compared whole, so text with surrounding spaces or an extra suffix, e.g.
        // "offline " or "offline.now", falls through to the default.
        if (errorMessage.equalsIgnoreCase("server.not.available")) {
            errorTextID = R.string.server_not_available;
        } else if (errorMessage.equalsIgnoreCase("login.logged.already")) {
            errorTextID = R.string.login_logged_already;
        } else if (errorMessage.equalsIgnoreCase("pak.already.activated")) {
            errorTextID = R.string.pak_already_activated;
        } else if (errorMessage.equalsIgnoreCase("bid.is.incorrect")) {
            errorTextID = R.string.bid_is_incorrect;
        } else if (errorMessage.equalsIgnoreCase("installation.exist")) {
            errorTextID = R.string.installation_exists;
        } else if (errorMessage.equalsIgnoreCase("forbidden.resource")) {
            errorTextID = R.string.forbidden_resource;
        } else if (errorMessage.equalsIgnoreCase("invalid.method")) {
            errorTextID = R.string.invalid_method;
        } else if (errorMessage.equalsIgnoreCase("reader.inactive.blocked.deleted")) {
            errorTextID = R.string.reader_inactive_blocked_deleted;
        } else if (errorMessage.equalsIgnoreCase("reader.not.unique.email")) {
            errorTextID = R.string.reader_not_unique_email;
        } else if (errorMessage.equalsIgnoreCase("reader.login.already.exists")) {
            errorTextID = R.string.reader_login_already_exists;
        } else if (errorMessage.equalsIgnoreCase("reader.already.exists")) {
            errorTextID = R.string.reader_already_exists;
        } else if (errorMessage.equalsIgnoreCase("mac.is.invalid")) {
            errorTextID = R.string.mac_is_invalid;
        } else if (errorMessage.equalsIgnoreCase("ifv.is.invalid")) {
            errorTextID = R.string.ifv_is_invalid;
        } else if (errorMessage.equalsIgnoreCase("bid.is.empty")) {
            errorTextID = R.string.bid_is_empty;
        } else if (errorMessage.equalsIgnoreCase("login.is.empty")) {
            errorTextID = R.string.login_is_empty;
        } else if (errorMessage.equalsIgnoreCase("license.is.empty")) {
            errorTextID = R.string.license_is_empty;
        } else if (errorMessage.equalsIgnoreCase("username.is.empty")) {
            errorTextID = R.string.username_is_empty;
        } else if (errorMessage.equalsIgnoreCase("gadgettype.is.empty")) {
            errorTextID = R.string.gadgettype_is_empty;
        } else if (errorMessage.equalsIgnoreCase("email.is.invalid")) {
            errorTextID = R.string.email_is_invalid;
        } else if (errorMessage.equalsIgnoreCase("password.is.empty")) {
            errorTextID = R.string.password_is_empty;
        } else if (errorMessage.equalsIgnoreCase("ip.is.invalid")) {
            errorTextID = R.string.ip_is_invalid;
        } else if (errorMessage.equalsIgnoreCase("long.is.empty")) {
            errorTextID = R.string.long_is_empty;
        } else if (errorMessage.equalsIgnoreCase("string.is.empty")) {
            errorTextID = R.string.string_is_empty;
        } else if (errorMessage.equalsIgnoreCase("mac.is.not.associated.with.ifv.and.bid")) {
            errorTextID = R.string.mac_is_not_associated_with_ifv_and_bid;
        } else if (errorMessage.equalsIgnoreCase("mac.is.not.associated.with.pak")) {
            errorTextID = R.string.mac_is_not_associated_with_pak;
        } else if (errorMessage.equalsIgnoreCase("installation.is.not.associated.with.pak")) {
            errorTextID = R.string.installation_is_not_associated_with_pak;
        } else if (errorMessage.equalsIgnoreCase("exceeded.limit.of.attempts.to.login")) {
            errorTextID = R.string.exceeded_limit_of_attempts_to_login;
        } else if (errorMessage.equalsIgnoreCase("pak.with.the.same.publisher.belong.installation")) {
            errorTextID = R.string.pak_with_the_same_publisher_belong_installation;
        } else if (errorMessage.equalsIgnoreCase("pak.is.not.belong.this.publisher")) {
            errorTextID = R.string.pak_is_not_belong_this_publisher;
        } else if (errorMessage.equalsIgnoreCase("pak.is.not.associated.with.installation")) {
            errorTextID = R.string.pak_is_not_associated_with_installation;
        } else if (errorMessage.equalsIgnoreCase("limit.of.mac.was.exceeded")) {
            errorTextID = R.string.limit_of_mac_was_exceeded;
        } else if (errorMessage.equalsIgnoreCase("wrong.credentials")) {
            errorTextID = R.string.wrong_credentials;
        } else if (errorMessage.equalsIgnoreCase("pak.is.blocked")) {
            errorTextID = R.string.pak_is_blocked;
        } else if (errorMessage.equalsIgnoreCase("gadget.not.exist")) {
            errorTextID = R.string.gadget_not_exist;
        } else if (errorMessage.equalsIgnoreCase("installation.not.exist")) {
            errorTextID = R.string.installation_not_exist;
        } else if (errorMessage.equalsIgnoreCase("mac.not.found")) {
            errorTextID = R.string.mac_not_found;
        } else if (errorMessage.equalsIgnoreCase("client.not.found")) {
            errorTextID = R.string.client_not_found;
        } else if (errorMessage.equalsIgnoreCase("document.not.found")) {
            errorTextID = R.string.document_not_found;
        } else if (errorMessage.equalsIgnoreCase("version.not.found")) {
            errorTextID = R.string.version_not_found;
        } else if (errorMessage.equalsIgnoreCase("reader.not.found")) {
            errorTextID = R.string.reader_not_found;
        } else if (errorMessage.equalsIgnoreCase("installation.cant.associated.by.ifv.and.mac")) {
            errorTextID = R.string.installation_cant_associated_by_ifv_and_mac;
        } else if (errorMessage.equalsIgnoreCase("page.doesn't.associated.with.version")) {
            errorTextID = R.string.page_doesnt_associated_with_version;
        } else if (errorMessage.equalsIgnoreCase("no.rights")) {
            errorTextID = R.string.no_rights;
        } else if (errorMessage.equalsIgnoreCase("actually.date.problem.for.readrights")) {
            errorTextID = R.string.actually_date_problem_for_readrrights;
        } else if (errorMessage.equalsIgnoreCase("no.rights.by.app")) {
            errorTextID = R.string.no_rights_by_app;
        } else if (errorMessage.equalsIgnoreCase("publisher.doesnt.exist")) {
            errorTextID = R.string.publisher_doesnt_exists;
        } else if (errorMessage.equalsIgnoreCase("pak.doesnt.common")) {
            errorTextID = R.string.pak_doesnt_common;
        } else if (errorMessage.equalsIgnoreCase("client.doesnt.exist")) {
            errorTextID = R.string.client_doesnt_exist;
        } else if (errorMessage.equalsIgnoreCase("access.denied")) {
            errorTextID = R.string.access_denied;
        } else if (errorMessage.equalsIgnoreCase("something.went.wrong")) {
            errorTextID = R.string.something_went_wrong;
        } else if (errorMessage.equalsIgnoreCase("repository.error")) {
            errorTextID = R.string.repository_error;
        } else if (errorMessage.equalsIgnoreCase("smtp.server.error")) {
            errorTextID = R.string.smtp_server_error;
        } else if (errorMessage.equalsIgnoreCase("mail.send.error")) {
            errorTextID = R.string.mail_send_error;
        } else if (errorMessage.equalsIgnoreCase("resource.error")) {
            errorTextID = R.string.resource_error;
        } else if (errorMessage.equalsIgnoreCase("no.picture")) {
            errorTextID = R.string.no_picture;
        } else if (errorMessage.equalsIgnoreCase("maintenance.mode.error")) {
            errorTextID = R.string.maintenance_mode_error;
        } else if (errorMessage.equalsIgnoreCase("pak.doesnt.exist")) {
            errorTextID = R.string.pak_doesnt_exist;
        } else if (errorMessage.equalsIgnoreCase("reactivate.pak")) {
            errorTextID = R.string.reactivate_pak;
        } else if (errorMessage.equalsIgnoreCase("pak.is.bound.to.other.reader.account")) {
            errorTextID = R.string.pak_is_bound_to_other_reader_account;
        } else if (errorMessage.equalsIgnoreCase("reconnect.or.reactivate.pak")) {
            errorTextID = R.string.reconnect_or_reactivate_pak;
        } else if (errorMessage.equalsIgnoreCase("offline")) {
            errorTextID = R.string.offline;
        } else if (errorMessage.equalsIgnoreCase("reader.is.not.associated.with.installation")) {
            errorTextID = R.string.reader_is_not_associated_with_installation;
        } else if (errorMessage.equalsIgnoreCase("reader.login.failed")) {
            errorTextID = R.string.reader_login_failed;
        } else if (errorMessage.equalsIgnoreCase("reader.is.blocked")) {
            errorTextID = R.string.reader_is_blocked;
        } else if (errorMessage.equalsIgnoreCase("reader.is.not.activated")) {
            errorTextID = R.string.reader_is_not_activated;
        } else if (errorMessage.equalsIgnoreCase("reader.is.deleted")) {
            errorTextID = R.string.reader_is_deleted;
        } else if (errorMessage.equalsIgnoreCase("annotation.group.subscribed")) {
            errorTextID = R.string.annotation_group_subscribe_already_have_access;
        } else if (errorMessage.equalsIgnoreCase("reader.is.master")) {
            errorTextID = R.string.annotation_group_subscribe_already_have_access;
        } else if (errorMessage.equalsIgnoreCase("reader.not.logged.in")) {
            errorTextID = R.string.annotation_group_reader_error_dialog_message;
        } else if (errorMessage.equalsIgnoreCase("client.deep.link.not.found")) {
            errorTextID = R.string.annot_groups_deeplink_not_found;
        } else if (errorMessage.equalsIgnoreCase("annotation.group.not.found")) {
            errorTextID = R.string.annot_groups_annotations_group_not_found;
        } else if (errorMessage.equalsIgnoreCase("client.deep.link.format.error")) {
            errorTextID = R.string.annot_groups_deeplink_format_error;
        } else if (errorMessage.equalsIgnoreCase("reader.is.not.master")) {
            errorTextID = R.string.annot_groups_reader_is_not_master;
        } else if (errorMessage.equalsIgnoreCase("printshop.url.malformed")) {
            errorTextID = R.string.version_printshop_dialog_error_url_malformed;
        } else if (errorMessage.equalsIgnoreCase("printshop.communicatin.error")) {
            errorTextID = R.string.version_printshop_dialog_error_communication_error;
        } else if (errorMessage.equalsIgnoreCase("printshop.invalid.private.key")) {
            errorTextID = R.string.version_printshop_dialog_error_invalid_private_key;
        } else if (errorMessage.equalsIgnoreCase("printshop.generic.error")) {
            errorTextID = R.string.version_printshop_dialog_error_generic_error;
        } else if (errorMessage.equalsIgnoreCase("printshop.document.not.found")) {
            errorTextID = R.string.version_printshop_dialog_error_document_not_found;
        } else if (errorMessage.equalsIgnoreCase("printshop.no.price.query")) {
            errorTextID = R.string.version_printshop_dialog_error_no_price_query;
        } else if (errorMessage.equalsIgnoreCase("printshop.product.not.found")) {
            errorTextID = R.string.version_printshop_dialog_error_product_not_found;
        } else if (errorMessage.equalsIgnoreCase("printshop.product.not.available")) {
            errorTextID = R.string.version_printshop_dialog_error_not_available;
        } else if (errorMessage.equalsIgnoreCase("no.concurrent.slot")) {
            errorTextID = R.string.concurrent_reading_no_slots_available_dialog_message;
        } else if (errorMessage.equalsIgnoreCase("concurrent.pak.deactivategadget.not.allowed")) {
            errorTextID = R.string.concurrent_reading_gadget_deactivation_error;
        }

        // Either the mapped id or, when no branch matched, the unchanged default passed in.
        return errorTextID;
    }

    /**
     * Shortcut for checking an ErrorInfo's message; exception itself must not be null.
     */
    public static boolean isReaderBlockedException(ErrorInfo exception) {
        return isReaderBlockedMessage(exception.getMessage());
    }

    /**
     * The literals sit on the left of equalsIgnoreCase, so a null message returns false instead of
     * throwing; matching ignores case, e.g. "Reader.Is.Blocked" returns true.
     */
    public static boolean isReaderBlockedMessage(String message) {
        return "reader.is.not.associated.with.installation".equalsIgnoreCase(message)
            || "reader.login.failed".equalsIgnoreCase(message)
            || "reader.is.blocked".equalsIgnoreCase(message);
    }
}
