/*
 * Holds the shapes Gson fills from the server's JSON answers, each field tied to its JSON key by
 * @SerializedName. BaseResponse is the common envelope, and its DataList stays a raw JsonElement
 * so each screen can parse the rows into the type it expects, such as Operator, Plan or Ledger.
 * Domain and Login are the whole answers of their calls, while Roles carries no JSON names and is
 * built in code. Gson fills fields by reflection, so a missing key can leave a field declared
 * non-null holding null.
 */
package com.jj.recharge.models

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/** The envelope of most answers: a status, a message, the signed-out flag and the rows. */
data class BaseResponse(
    @SerializedName("Status") val status: Int,
    @SerializedName("Msg") val msg: String,
    @SerializedName("IsAppOut") val isAppOut: Boolean,
    @SerializedName("DataList") val dataList: JsonElement
)

/**
 * Company details and theme values. Once stored through Prefs.setBodyColor or setTextColor,
 * colours are parsed by Color.parseColor, so they must be in a form such as #1E88E5.
 */
data class Configuration(
    @SerializedName("Status") val status: Int,
    @SerializedName("CompanyName") val companyName: String,
    @SerializedName("Email") val email: String,
    @SerializedName("Mobile") val mobile: String,
    @SerializedName("Logo1") val logo1: String,
    @SerializedName("BGImg") val bgImg: String,
    @SerializedName("BodyColor") val bodyColor: String,
    @SerializedName("TextColor") val textColor: String,
    @SerializedName("BgColor") val bgColor: String,
    @SerializedName("BgTextColor") val bgTextColor: String
)

/**
 * Stored in Prefs, ServiceURL becomes the base of the calls in ApiService and BBPSURL the base of
 * the BBPS report call. IsWhiteLabel arrives as a number, while Prefs keeps it as a Boolean.
 */
data class Domain(
    @SerializedName("Status") val status: Int,
    @SerializedName("Msg") val msg: String,
    @SerializedName("ServiceURL") val serviceURL: String,
    @SerializedName("BBPSURL") val bbpsURL: String,
    @SerializedName("IsWhiteLabel") val isWhiteLabel: Int
)

/**
 * The answer to ApiService.login; each step of sign-in is read from this same shape.
 */
data class Login(
    @SerializedName("Status") val status: Int,
    @SerializedName("Msg") val msg: String,
    @SerializedName("IsVerified") val isVerified: Boolean,
    @SerializedName("IsWhiteLabel") val isWhiteLabel: Int,
    @SerializedName("Name") val name: String,
    @SerializedName("MemberID") val memberID: String,
    @SerializedName("Mobile") val mobile: String,
    @SerializedName("CompanyNews") val companyNews: String,
    @SerializedName("AC") val ac: String
)

/**
 * Built by AppUtils.getRoles rather than parsed. The key is the short code, such as RT, that Prefs
 * keeps under ROLE.
 */
data class Roles(val key: String, val value: String, val name: String)

/**
 * Maps the JSON keys Text and Value.
 */
data class KeyValue(@SerializedName("Text") val text: String, @SerializedName("Value") val value: String)

/**
 * OpCode and Type match the OpCode and Type form fields of ApiService.recharge.
 */
data class Operator(
    @SerializedName("OperatorName") val operatorName: String,
    @SerializedName("OpCode") val opCode: String,
    @SerializedName("Type") val type: String
)

/**
 * All three are Strings, so the amount is shown as sent and not reformatted.
 */
data class Plan(
    @SerializedName("Amount") val amount: String,
    @SerializedName("Validity") val validity: String,
    @SerializedName("Description") val description: String
)

/**
 * RollbackDate is the only field declared nullable, so readers of this model must handle null
 * there.
 */
data class RechargeHistory(
    @SerializedName("OrderID") val orderID: Int,
    @SerializedName("MobileNo") val mobileNo: String,
    @SerializedName("Provider") val provider: String,
    @SerializedName("Type") val type: String,
    @SerializedName("Via") val via: String,
    @SerializedName("RollbackDate") val rollbackDate: String?,
    @SerializedName("TransID") val transID: String,
    @SerializedName("Status") val status: String,
    @SerializedName("Date") val date: String,
    @SerializedName("Amount") val amount: Double
)

/**
 * BillAmount is the amount ReportAdapter shows for each row.
 */
data class BBPSReport(
    @SerializedName("OrderID") val orderID: Int,
    @SerializedName("ConsumerNumber") val consumerNumber: String,
    @SerializedName("OperatorName") val operatorName: String,
    @SerializedName("TransactionID") val transactionID: String,
    @SerializedName("Status") val status: String,
    @SerializedName("Date") val date: String,
    @SerializedName("BillAmount") val billAmount: Double,
    @SerializedName("RDebit") val rDebit: Double
)

/**
 * ReceiptID is numeric, while dates and status stay as the server's strings.
 */
data class FundReport(
    @SerializedName("ReceiptID") val receiptID: Int,
    @SerializedName("Payer") val payer: String,
    @SerializedName("Bank") val bank: String,
    @SerializedName("ACNo") val acNo: String,
    @SerializedName("DepositType") val depositType: String,
    @SerializedName("RequestDate") val requestDate: String,
    @SerializedName("ActionDate") val actionDate: String,
    @SerializedName("PayerRemark") val payerRemark: String,
    @SerializedName("Status") val status: String,
    @SerializedName("Amount") val amount: Double
)

/**
 * LedgerAdapter shows Debit when it is above zero and Credit otherwise.
 */
data class Ledger(
    @SerializedName("Date") val date: String,
    @SerializedName("Particulars") val particulars: String,
    @SerializedName("Debit") val debit: Double,
    @SerializedName("Credit") val credit: Double,
    @SerializedName("Balance") val balance: Double
)

/**
 * The commission is text, not a number, so no arithmetic is done on it.
 */
data class Commission(
    @SerializedName("OpType") val opType: String,
    @SerializedName("OperatorName") val operatorName: String,
    @SerializedName("Commission") val commission: String
)

/**
 * Bank account details as returned by the server.
 */
data class Bank(
    @SerializedName("BankName") val bankName: String,
    @SerializedName("BranchAddress") val branchAddress: String,
    @SerializedName("IFSCCode") val ifscCode: String,
    @SerializedName("AccountNo") val accountNo: String,
    @SerializedName("AccountName") val accountName: String
)
