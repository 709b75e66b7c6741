// Stand-in for the maker's jobs server (base /v3/api/jobrequest), its driver tracking (/v3/api/track) and, as test hooks under /stub, the dispatcher that assigns mechanics and sets job statuses: jobs kept in memory.
package standin.server;

import static standin.server.StubServer.blank;
import static standin.server.StubServer.data;
import static standin.server.StubServer.lang;
import static standin.server.StubServer.map;
import static standin.server.StubServer.money;
import static standin.server.StubServer.ok;
import static standin.server.StubServer.result;
import static standin.server.StubServer.text;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class Jobs {

    private static final String BASE = "/v3/api/jobrequest";

    /** A job as JobDetailResponse and PendingJobDetail read it; transient fields stay on the server. */
    static class Job {
        int JobRequestID;
        Map<String, Object> Assignee;
        Date CreatedTimestamp, AssignedTimestamp, CompletedTimestamp, CancelledTimestamp;
        String ScheduledTimestamp;
        String Subject, BreakdownType, BreakdownService, Status, StatusDesc, StatusBeforeArchive;
        int IssueStatusID;
        String BreakdownLocation, TowLocation, Description;
        double BreakdownLocationLat, BreakdownLocationLng, TowLocationLat, TowLocationLng;
        double Charge, JobPrice, PromoCodeValue, Surcharge, Discount, RewardDeduct;
        String PromoCode, Comment, CreatedBy, BatteryBrand, BatteryModel, CompletedRemark, CancelledRemark;
        Boolean IsNoPayment;
        String ReceiptFile, Brand, Model, VehicleID;
        int Year;
        boolean IsAdhoc;
        float Rating;
        transient int userId;
        transient String archivedFrom;
        transient Map<Integer, String> answers = new LinkedHashMap<>();
    }

    private final Consumers consumers;
    private final Maps maps;
    private final Map<Integer, Job> jobs = new LinkedHashMap<>();
    private final Map<Integer, double[]> positions = new HashMap<>();
    private final JsonObject statuses = data("job_statuses.json");
    private final JsonObject promotions = data("promotions.json");
    private final JsonObject questionnaire = data("questionnaire.json");
    private final JsonObject mechanics = data("mechanics.json");
    private int nextId = 5001;

    Jobs(Consumers consumers, Maps maps) {
        this.consumers = consumers;
        this.maps = maps;
    }

    void routes(StubServer s) {
        s.route("POST", BASE + "/InsertJobRequest", this::insert);
        s.route("GET", BASE + "/SelectPendingJobRequest", this::pending);
        s.route("GET", BASE + "/SelectJobRequestDetail", this::detail);
        s.route("GET", BASE + "/SelectJobRequestHistoryByUserID", this::history);
        s.route("POST", BASE + "/VerifyPromotionCode", this::verifyPromoCode);
        s.route("GET", BASE + "/SelectQuestionnaire", this::question);
        s.route("POST", BASE + "/InsertQuestionnaireAnswer", this::answer);
        s.route("POST", BASE + "/CancelJobRequest", this::cancel);
        s.route("POST", BASE + "/RateJobRequest", this::rate);
        s.route("GET", "/v3/api/track/SelectDriverLocation", this::driverLocation);
        s.route("GET", "/receipt/*", this::receipt);
        s.route("POST", "/stub/AssignMechanic", this::assignMechanic);
        s.route("POST", "/stub/JobStatus", this::setJobStatus);
    }

    private boolean is(String list, String status) {
        for (JsonElement e : statuses.getAsJsonArray(list)) {
            if (e.getAsString().equals(status)) {
                return true;
            }
        }
        return false;
    }

    private void setStatus(Job job, String status) {
        job.Status = status;
        job.StatusDesc = text(statuses.getAsJsonObject("desc"), status);
    }

    private static boolean completed(Job job) {
        return "COMPLETED".equals(job.Status) || "COMPLETED".equals(job.archivedFrom);
    }

    /** The job as the app reads it, with what depends on its state filled in. */
    private JsonObject view(Job job, StubServer.Req req) {
        job.IsNoPayment = job.Charge <= 0 || is("cancelled", job.Status) || is("cancelled", String.valueOf(job.archivedFrom));
        job.ReceiptFile = completed(job) && !job.IsNoPayment ? req.base + "/receipt/Receipt-" + job.JobRequestID + ".txt" : null;
        return StubServer.GSON.toJsonTree(job).getAsJsonObject();
    }

    private static double number(String text) {
        return blank(text) ? 0 : Double.parseDouble(text.trim());
    }

    private Object insert(StubServer.Req req) {
        Consumers.Consumer c = consumers.find(req.body.getAsJsonObject("ConsumerInfo"));
        if (c == null) {
            return result(404, "Unknown consumer");
        }
        JsonObject car = req.body.has("VehicleInfo") ? req.body.getAsJsonObject("VehicleInfo") : null;
        if (car == null || blank(req.s("BreakdownType"))) {
            return result(400, "VehicleInfo and BreakdownType are required");
        }
        Job job = new Job();
        job.BreakdownLocationLat = number(req.s("BreakdownLocationLat"));
        job.BreakdownLocationLng = number(req.s("BreakdownLocationLng"));
        if (!maps.inServiceArea(job.BreakdownLocationLat, job.BreakdownLocationLng)) {
            return result(400, "The breakdown place is outside the service area");
        }
        job.BreakdownLocation = req.s("BreakdownLocation");
        job.BreakdownType = req.s("BreakdownType");
        job.BreakdownService = req.s("BreakdownService");
        job.Description = req.s("Description");
        job.ScheduledTimestamp = blank(req.s("ScheduledTimestamp")) ? null : req.s("ScheduledTimestamp");
        job.TowLocation = req.s("TowLocation");
        job.TowLocationLat = number(req.s("TowLocationLat"));
        job.TowLocationLng = number(req.s("TowLocationLng"));
        job.BatteryBrand = req.s("BatteryBrand");
        job.BatteryModel = req.s("BatteryModel");
        job.PromoCode = req.s("PromoCode");
        job.JobRequestID = nextId++;
        job.userId = c.UserId;
        job.CreatedTimestamp = new Date();
        job.CreatedBy = req.s("SubmittedSource");
        job.Charge = number(req.s("Charge"));
        job.JobPrice = number(req.s("JobPrice"));
        job.Discount = number(req.s("Discount"));
        job.PromoCodeValue = number(req.s("PromoCodeValue"));
        job.RewardDeduct = number(req.s("RewardDeduct"));
        if (job.RewardDeduct > 0) {
            // The referral voucher comes off what is paid; the price before it stays the job price.
            job.JobPrice = job.JobPrice > 0 ? job.JobPrice : job.Charge;
            job.Charge = Math.max(0, job.Charge - job.RewardDeduct);
        }
        job.VehicleID = text(car, "VehicleId");
        job.Brand = text(car, "Brand");
        job.Model = text(car, "Model");
        job.Year = blank(text(car, "Year")) ? 0 : Integer.parseInt(text(car, "Year").trim());
        job.Subject = job.BreakdownType + (blank(job.BreakdownService) ? "" : " - " + job.BreakdownService) + " for " + job.VehicleID;
        setStatus(job, job.ScheduledTimestamp == null ? "NEW" : "SCHEDULED");
        if (req.body.has("RewardIDList") && req.body.get("RewardIDList").isJsonArray()) {
            for (JsonElement id : req.body.getAsJsonArray("RewardIDList")) {
                c.claimedRewards.add(id.getAsInt());
            }
        }
        jobs.put(job.JobRequestID, job);
        Map<String, Object> reply = ok();
        reply.put("JobRequestID", job.JobRequestID);
        return reply;
    }

    private List<Job> jobsOf(int userId) {
        List<Job> list = new ArrayList<>();
        for (Job job : jobs.values()) {
            if (job.userId == userId) {
                list.add(job);
            }
        }
        return list;
    }

    /** The user's jobs still pending, oldest first; 404 when there is none. */
    private Object pending(StubServer.Req req) {
        List<Object> list = new ArrayList<>();
        for (Job job : jobsOf(req.qi("UserID"))) {
            if (is("pending", job.Status)) {
                list.add(view(job, req));
            }
        }
        Map<String, Object> reply = list.isEmpty() ? result(404, "No pending job") : ok();
        reply.put("PageNumber", 0);
        reply.put("TotalCount", list.size());
        reply.put("List", list);
        return reply;
    }

    private Object detail(StubServer.Req req) {
        Job job = jobs.get(req.qi("job_request_id"));
        if (job == null) {
            return result(404, "No job " + req.q("job_request_id"));
        }
        JsonObject reply = view(job, req);
        reply.addProperty("ReturnCode", 200);
        reply.addProperty("ReturnDesc", "OK");
        return reply;
    }

    /** The user's jobs newest first, pageSize a page; pageNumber counts from 0; 404 past the last page. */
    private Object history(StubServer.Req req) {
        List<Job> all = jobsOf(req.qi("userId"));
        java.util.Collections.reverse(all);
        int page = req.qi("pageNumber"), size = req.qi("pageSize") > 0 ? req.qi("pageSize") : 10;
        List<Object> list = new ArrayList<>();
        for (Job job : all.subList(Math.min(all.size(), page * size), Math.min(all.size(), (page + 1) * size))) {
            view(job, req);
            list.add(map("JobRequestID", job.JobRequestID, "CreatedTimestamp", job.CreatedTimestamp,
                    "BreakdownType", job.BreakdownType, "Rating", job.Rating, "Charge", job.Charge,
                    "IsNoPayment", job.IsNoPayment, "IsJobCancelled", is("cancelled", job.Status)));
        }
        Map<String, Object> reply = list.isEmpty() ? result(404, "No more jobs") : ok();
        reply.put("PageNumber", page);
        reply.put("TotalCount", all.size());
        reply.put("List", list);
        return reply;
    }

    /**
     * 200 with the deduction in RM (a fixed amount, or a percentage of the price up to MaxValue);
     * 417 for a code that is unknown, out of date, for another breakdown type, under its minimum
     * charge, or already used; 503 when there is no price to apply it to.
     */
    private Object verifyPromoCode(StubServer.Req req) {
        String code = String.valueOf(req.s("PromoCode")).trim();
        JsonObject promo = null;
        for (JsonElement e : promotions.getAsJsonArray("codes")) {
            if (text(e.getAsJsonObject(), "PromotionCode").equalsIgnoreCase(code)) {
                promo = e.getAsJsonObject();
            }
        }
        if (promo == null) {
            return result(417, "Unknown promotion code");
        }
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        if (today.compareTo(text(promo, "ValidFrom")) < 0 || today.compareTo(text(promo, "ValidTo")) > 0) {
            return result(417, "The promotion code is not valid today");
        }
        JsonArray types = promo.getAsJsonArray("BreakdownTypes");
        boolean typeFits = types.size() == 0;
        for (JsonElement type : types) {
            typeFits |= type.getAsString().equalsIgnoreCase(String.valueOf(req.s("BreakdownType")));
        }
        if (!typeFits) {
            return result(417, "The promotion code is not for this service");
        }
        String price = blank(req.s("JobPrice")) ? req.s("Charge") : req.s("JobPrice");
        if (blank(price)) {
            return result(503, "No price to apply the promotion code to");
        }
        double charge = number(price);
        if (charge < promo.get("MinCharge").getAsDouble()) {
            return result(417, "The promotion code needs a charge of at least RM" + money(promo.get("MinCharge").getAsDouble()));
        }
        Consumers.Consumer c = consumers.find(req.body.getAsJsonObject("ConsumerInfo"));
        List<Job> past = c == null ? new ArrayList<>() : jobsOf(c.UserId);
        for (Job job : past) {
            if (!is("cancelled", job.Status) && (promo.get("FirstJobOnly").getAsBoolean()
                    || code.equalsIgnoreCase(String.valueOf(job.PromoCode)) && promo.get("OncePerConsumer").getAsBoolean())) {
                return result(417, "The promotion code was already used");
            }
        }
        double value = promo.get("Value").getAsDouble();
        if ("PERCENTAGE".equals(text(promo, "Type"))) {
            value = Math.min(Math.round(charge * value) / 100.0, promo.get("MaxValue").getAsDouble());
        }
        Map<String, Object> reply = ok();
        reply.put("Model", map("PromotionCodeID", promo.get("PromotionCodeID").getAsInt(),
                "PromotionCode", text(promo, "PromotionCode"), "Description", text(promo, "Description"),
                "Value", value, "Type", text(promo, "Type")));
        return reply;
    }

    /** The first question not yet answered for a pending job; 404 when none is left. */
    private Object question(StubServer.Req req) {
        Job job = jobs.get(req.qi("JobRequestID"));
        if (job == null || !is("pending", job.Status)) {
            return result(404, "No pending job " + req.q("JobRequestID"));
        }
        String language = blank(req.q("Language")) ? "en" : req.q("Language");
        JsonArray questions = questionnaire.getAsJsonArray("questions");
        for (int i = 0; i < questions.size(); i++) {
            JsonObject q = questions.get(i).getAsJsonObject();
            if (!job.answers.containsKey(q.get("QuestionID").getAsInt())) {
                JsonObject selections = q.getAsJsonObject("Selections");
                JsonArray choices = selections.getAsJsonArray(selections.has(language) ? language : "en");
                List<String> list = new ArrayList<>();
                for (JsonElement choice : choices) {
                    list.add(choice.getAsString());
                }
                Map<String, Object> reply = ok();
                reply.put("Model", map("TotalCount", questions.size(), "QuestionNumber", i + 1,
                        "StatusName", job.StatusDesc, "Question", lang(q.getAsJsonObject("Question"), language),
                        "QuestionID", q.get("QuestionID").getAsInt(), "Selections", list));
                return reply;
            }
        }
        return result(404, "No question left");
    }

    /** Keeps the answer; Model tells whether another question waits. */
    private Object answer(StubServer.Req req) {
        Job job = jobs.get(req.i("JobRequestID"));
        if (job == null) {
            return result(404, "No job " + req.i("JobRequestID"));
        }
        boolean known = false;
        for (JsonElement q : questionnaire.getAsJsonArray("questions")) {
            known |= q.getAsJsonObject().get("QuestionID").getAsInt() == req.i("QuestionID");
        }
        if (!known || blank(req.s("Answer"))) {
            return result(400, "An answer to a known question is required");
        }
        job.answers.put(req.i("QuestionID"), req.s("Answer"));
        Map<String, Object> reply = ok();
        reply.put("Model", job.answers.size() < questionnaire.getAsJsonArray("questions").size());
        return reply;
    }

    /** A pending job becomes REJECT_CUSTOMER; a job already over answers 400 with its status. */
    private Object cancel(StubServer.Req req) {
        Job job = jobs.get(req.i("JobRequestID"));
        if (job == null) {
            return result(404, "No job " + req.i("JobRequestID"));
        }
        if (blank(req.s("Reason"))) {
            return result(400, "A reason is required");
        }
        Map<String, Object> reply;
        if (is("pending", job.Status)) {
            setStatus(job, "REJECT_CUSTOMER");
            job.CancelledTimestamp = new Date();
            job.CancelledRemark = req.s("Reason");
            reply = ok();
        } else {
            reply = result(400, "The job is " + job.StatusDesc);
        }
        reply.put("Status", job.Status);
        return reply;
    }

    private Object rate(StubServer.Req req) {
        Job job = jobs.get(req.i("JobRequestID"));
        if (job == null) {
            return result(404, "No job " + req.i("JobRequestID"));
        }
        double rating = req.body.has("Rating") ? req.body.get("Rating").getAsDouble() : 0;
        if (rating < 1 || rating > 5) {
            return result(400, "A rating from 1 to 5 is required");
        }
        if (!completed(job)) {
            return result(400, "Only a completed job can be rated");
        }
        job.Rating = (float) rating;
        job.Comment = req.s("Comment");
        return ok();
    }

    private JsonObject mechanic(int followerId) {
        for (JsonElement e : mechanics.getAsJsonArray("mechanics")) {
            if (e.getAsJsonObject().get("FollowerID").getAsInt() == followerId) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private double[] position(JsonObject mechanic) {
        return positions.computeIfAbsent(mechanic.get("FollowerID").getAsInt(),
                id -> new double[]{mechanic.get("Latitude").getAsDouble(), mechanic.get("Longitude").getAsDouble()});
    }

    private Job drivingTo(int followerId) {
        Job found = null;
        for (Job job : jobs.values()) {
            if (job.Assignee != null && job.Assignee.get("FollowerID").equals(followerId) && is("driving", job.Status)) {
                found = job;
            }
        }
        return found;
    }

    /** Where the mechanic is; each call moves one on the way a step (driverStepKm) toward the breakdown place. */
    private Object driverLocation(StubServer.Req req) {
        JsonObject mechanic = mechanic(req.qi("ManjalinkID"));
        if (mechanic == null || mechanic.get("Adhoc").getAsBoolean()) {
            return result(404, "No location for " + req.q("ManjalinkID"));
        }
        Job job = drivingTo(req.qi("ManjalinkID"));
        double[] at = position(mechanic);
        if (job != null) {
            at = Maps.toward(at, new double[]{job.BreakdownLocationLat, job.BreakdownLocationLng},
                    maps.pricing.get("driverStepKm").getAsDouble());
            positions.put(req.qi("ManjalinkID"), at);
        }
        Map<String, Object> reply = ok();
        reply.put("VehicleId", job != null ? job.Assignee.get("VehicleId") : text(mechanic, "VehicleId"));
        reply.put("VehicleType", text(mechanic, "VehicleType"));
        reply.put("VehicleBrand", text(mechanic, "VehicleBrand"));
        reply.put("VehicleModel", text(mechanic, "VehicleModel"));
        reply.put("Latitude", at[0]);
        reply.put("Longitude", at[1]);
        reply.put("Timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).format(new Date()));
        return reply;
    }

    /**
     * Test hook, the dispatcher's side (shape of model/Test/AssignMechanicInput): assigns the
     * mechanic FollowerID (or, when 0, the one nearest the breakdown place, of BranchID when given)
     * to job IssueID. LocationLat/LocationLng, when given, is where the mechanic starts; VehicleID
     * and ContactNumber override the mechanic's own. The job becomes ASSIGNED, REASSIGNED when it
     * had a mechanic, or stays SCHEDULED with IsScheduleJob (ScheduledTimestamp then replaces its time).
     */
    private Object assignMechanic(StubServer.Req req) {
        Job job = jobs.get(req.i("IssueID"));
        if (job == null) {
            return result(404, "No job " + req.i("IssueID"));
        }
        if (!is("pending", job.Status)) {
            return result(400, "The job is " + job.StatusDesc);
        }
        JsonObject mechanic = mechanic(req.i("FollowerID"));
        double[] place = {job.BreakdownLocationLat, job.BreakdownLocationLng};
        if (req.i("FollowerID") == 0) {
            for (JsonElement e : mechanics.getAsJsonArray("mechanics")) {
                JsonObject m = e.getAsJsonObject();
                if ((blank(req.s("BranchID")) || req.s("BranchID").equals(text(m, "BranchID")))
                        && (mechanic == null || Maps.km(position(m), place) < Maps.km(position(mechanic), place))) {
                    mechanic = m;
                }
            }
        }
        if (mechanic == null) {
            return result(404, "No mechanic " + req.i("FollowerID"));
        }
        int id = mechanic.get("FollowerID").getAsInt();
        double lat = req.body.has("LocationLat") ? req.body.get("LocationLat").getAsDouble() : 0;
        double lng = req.body.has("LocationLng") ? req.body.get("LocationLng").getAsDouble() : 0;
        if (lat != 0 || lng != 0) {
            positions.put(id, new double[]{lat, lng});
        }
        boolean reassigned = job.Assignee != null;
        job.Assignee = map("FollowerID", id, "FullName", text(mechanic, "FullName"), "Name", text(mechanic, "Name"),
                "PhoneNumber", blank(req.s("ContactNumber")) ? text(mechanic, "PhoneNumber") : req.s("ContactNumber"),
                "Email", text(mechanic, "Email"), "VehicleId", blank(req.s("VehicleID")) ? text(mechanic, "VehicleId") : req.s("VehicleID"),
                "VehicleType", text(mechanic, "VehicleType"), "VehicleBrand", text(mechanic, "VehicleBrand"),
                "VehicleModel", text(mechanic, "VehicleModel"), "ProfilePic", StubServer.imageUrl(req, "mechanic-" + id),
                "RoleID", mechanic.get("RoleID").getAsInt(), "RoleName", text(mechanic, "RoleName"),
                "Description", text(mechanic, "VehicleType") + " " + text(mechanic, "VehicleId"));
        job.AssignedTimestamp = new Date();
        job.IsAdhoc = mechanic.get("Adhoc").getAsBoolean();
        job.IssueStatusID = req.i("Status") != 0 ? req.i("Status") : job.IssueStatusID;
        boolean scheduled = req.body.has("IsScheduleJob") && req.body.get("IsScheduleJob").getAsBoolean();
        if (scheduled && !blank(req.s("ScheduledTimestamp"))) {
            job.ScheduledTimestamp = req.s("ScheduledTimestamp");
        }
        setStatus(job, scheduled ? "SCHEDULED" : reassigned ? "REASSIGNED" : "ASSIGNED");
        Map<String, Object> reply = ok();
        reply.put("JobRequestID", job.JobRequestID);
        reply.put("Status", job.Status);
        reply.put("Assignee", job.Assignee);
        return reply;
    }

    /**
     * Test hook, the dispatcher's side (shape of model/Test/JobStatusRequest): sets job
     * JobRequestID to Status. COMPLETED stamps the completion (Reason as its remark), REJECT_* the
     * cancellation, ARCHIVE keeps the status before it; ASSIGNED, REASSIGNED and ACCEPTED need a mechanic.
     */
    private Object setJobStatus(StubServer.Req req) {
        Job job = jobs.get(req.i("JobRequestID"));
        String status = req.s("Status");
        if (job == null) {
            return result(404, "No job " + req.i("JobRequestID"));
        }
        if (status == null || !statuses.getAsJsonObject("desc").has(status)) {
            return result(400, "Unknown status " + status);
        }
        if (is("driving", status) && job.Assignee == null) {
            return result(400, "Assign a mechanic first");
        }
        if (status.equals("COMPLETED")) {
            job.CompletedTimestamp = new Date();
            job.CompletedRemark = req.s("Reason");
        } else if (is("cancelled", status)) {
            job.CancelledTimestamp = new Date();
            job.CancelledRemark = req.s("Reason");
        } else if (status.equals("ARCHIVE") && !status.equals(job.Status)) {
            job.archivedFrom = job.Status;
            job.StatusBeforeArchive = job.StatusDesc;
        }
        setStatus(job, status);
        Map<String, Object> reply = ok();
        reply.put("JobRequestID", job.JobRequestID);
        reply.put("Status", job.Status);
        return reply;
    }

    /** The receipt of a completed job, as text. */
    private Object receipt(StubServer.Req req) {
        String name = req.path.substring(req.path.lastIndexOf('/') + 1);
        Job job = name.matches("Receipt-\\d+\\.txt") ? jobs.get(Integer.parseInt(name.replaceAll("\\D", ""))) : null;
        if (job == null || !completed(job)) {
            return null;
        }
        StringBuilder text = new StringBuilder("Receipt for job " + job.JobRequestID + "\n")
                .append("Completed: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(job.CompletedTimestamp)).append('\n')
                .append("Service: ").append(job.BreakdownType).append(blank(job.BreakdownService) ? "" : " / " + job.BreakdownService).append('\n')
                .append("Car: ").append(job.Brand).append(' ').append(job.Model).append(' ').append(job.VehicleID).append('\n')
                .append("Place: ").append(job.BreakdownLocation).append('\n');
        if (!blank(job.TowLocation)) {
            text.append("Towed to: ").append(job.TowLocation).append('\n');
        }
        text.append("Price: RM ").append(money(job.JobPrice > 0 ? job.JobPrice : job.Charge)).append('\n');
        if (job.PromoCodeValue > 0) {
            text.append("Promotion ").append(job.PromoCode).append(": - RM ").append(money(job.PromoCodeValue)).append('\n');
        }
        if (job.Discount > 0) {
            text.append("Discount: - RM ").append(money(job.Discount)).append('\n');
        }
        if (job.RewardDeduct > 0) {
            text.append("Voucher: - RM ").append(money(job.RewardDeduct)).append('\n');
        }
        text.append("Paid: RM ").append(money(job.Charge)).append('\n');
        return new StubServer.Raw("text/plain; charset=utf-8", text.toString().getBytes(StandardCharsets.UTF_8));
    }
}
