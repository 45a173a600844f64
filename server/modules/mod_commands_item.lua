-- Lists the host's ad-hoc command node among its disco#items, so that a client browsing the service finds the
-- admin commands there.
module:depends "adhoc";
module:hook("host-disco-items", function (event)
	event.reply:tag("item", { jid = module.host, node = "http://jabber.org/protocol/commands", name = "Commands" }):up();
end);
