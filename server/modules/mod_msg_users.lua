-- The admin command "message all users" (node http://jabber.org/protocol/admin#msg-users): sends the message to
-- every user of the host; users who are offline get it when they come back.
local st = require "util.stanza";
local usermanager = require "core.usermanager";
local dataforms_new = require "util.dataforms".new;

local layout = dataforms_new {
	title = "Message all users";
	{ name = "FORM_TYPE", type = "hidden", value = "http://jabber.org/protocol/admin" };
	{ name = "subject", type = "text-single", label = "Subject" };
	{ name = "body", type = "text-multi", required = true, label = "Message" };
};

local function handler(_, data, state)
	if not state then
		return { status = "executing", actions = { "next", "complete", default = "complete" }, form = layout }, "executing";
	end
	if data.action == "cancel" then
		return { status = "canceled" };
	end
	local fields, err = layout:data(data.form);
	if err then
		return { status = "completed", error = { message = "Message missing" } };
	end
	local count = 0;
	for username in usermanager.users(module.host) do
		local message = st.message({ from = module.host, to = username .. "@" .. module.host, type = "headline" }, fields.body);
		if fields.subject then
			message:tag("subject"):text(fields.subject):up();
		end
		module:send(message);
		count = count + 1;
	end
	return { status = "completed", info = ("Message sent to %d users"):format(count) };
end

module:depends "adhoc";
local adhoc_new = module:require "adhoc".new;
module:provides("adhoc", adhoc_new("Message all users", "http://jabber.org/protocol/admin#msg-users", handler, "admin"));
